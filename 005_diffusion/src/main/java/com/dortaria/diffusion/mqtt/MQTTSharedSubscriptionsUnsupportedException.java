package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import net.jcip.annotations.Immutable;

/**
 * Exceptional condition in which MQTT clients request Shared Subscriptions, which are not
 * supported.
 *
 */
@Immutable
public final class MQTTSharedSubscriptionsUnsupportedException extends CheckedDiffusionException {

    /**
     * Constructor.
     */
    public MQTTSharedSubscriptionsUnsupportedException() {
        // Thrown by the listener, and the channel turns it into a DISCONNECT with
        // SHARED_SUBSCRIPTIONS_NOT_SUPPORTED.
        super("Shared subscriptions are not supported");
    }
}
