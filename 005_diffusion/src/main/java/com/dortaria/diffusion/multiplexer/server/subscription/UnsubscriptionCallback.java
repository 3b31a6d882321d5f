package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;

/**
 * Callback function invoked when unsubscribing client.
 */
@FunctionalInterface
public interface UnsubscriptionCallback {
    /**
     * @return true if there was a client to notify.
     */
    boolean apply(MessageMultiplexerTopic topic, int subscriberId);
}
