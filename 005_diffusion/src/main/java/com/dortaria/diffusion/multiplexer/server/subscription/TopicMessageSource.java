package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Represents one or more {@link TopicMessage} instances or topic sources.
 */
@MultiplexerOnly
public interface TopicMessageSource {
    /**
     * @param newTopic the topic to duplicate to.
     * @return the new {@link TopicMessageSource}.
     */
    TopicMessageSource duplicate(MessageMultiplexerTopic newTopic);

    /**
     * May build and cache one message per format type.
     */
    TopicMessage messageFor(TopicMessageFormat format);

    /**
     * The raw value or delta bytes, the same whatever format is used.
     */
    byte[] valueOrDelta();
}
