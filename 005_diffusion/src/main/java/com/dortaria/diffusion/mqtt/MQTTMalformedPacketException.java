package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import net.jcip.annotations.Immutable;

/**
 * An MQTT packet was invalid.
 * <P>
 * <I>Note</I> - Not intended to be part of the API.
 * Implementation may change.
 */
@Immutable
public final class MQTTMalformedPacketException extends CheckedDiffusionException {
    /**
     * The exception is checked, so packet parsing code must catch or declare it.
     */
    public MQTTMalformedPacketException(String message) {
        super(message);
    }
}
