/*
 * Builds the $Environment session property value as JAVA_<java.runtime.name>_<java.version> from
 * the JVM's system properties.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.Immutable;

/**
 * Obtain the current Java Environment
 *
 */
@Immutable
public final class SessionEnvironmentProperty {
    /**
     * Private, so only the static method is used.
     */
    private SessionEnvironmentProperty() {
    }

    public static String getEnvironmentProperty() {
        return String.format("JAVA_%s_%s",
            ConfigurationUtils.getSystemProperty("java.runtime.name"),
            ConfigurationUtils.getSystemProperty("java.version"));
    }
}
