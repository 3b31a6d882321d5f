package com.dortaria.diffusion.client.session.impl;

import android.os.Build;

import net.jcip.annotations.Immutable;

/**
 * Helper class for getting the Android environment property.
 */
@Immutable
public final class SessionEnvironmentProperty {
    private SessionEnvironmentProperty() {
        // Preventing instantiation
    }

    /**
     * Gets the environment property information for the current Android device.
     * @return the environment property string
     */
    public static String getEnvironmentProperty() {
        // For example, hardware "abc" and release "13" give "ANDROID_abc_13".
        return String.format("ANDROID_%s_%s", Build.HARDWARE, Build.VERSION.RELEASE);
    }
}
