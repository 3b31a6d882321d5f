package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Function from a topic to the messages that should be used to load it.
 *
 */
@FunctionalInterface
@MultiplexerOnly
public interface LoadMessageFactory {
    /**
     * Generate the messages that should be used to load the given message multiplexer topic.
     *
     * @param topic the topic to be loaded
     * @return a prepared {@link TopicLoadMessages} object
     */
    TopicLoadMessages apply(MessageMultiplexerTopic topic);
}
