/*
 * Declares a final, immutable checked exception that hands its message to
 * CheckedDiffusionException and adds no state of its own.
 */
package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import net.jcip.annotations.Immutable;

@Immutable
public final class MQTTTopicFilterInvalidException extends CheckedDiffusionException {
    public MQTTTopicFilterInvalidException(String message) {
        super(message);
    }
}
