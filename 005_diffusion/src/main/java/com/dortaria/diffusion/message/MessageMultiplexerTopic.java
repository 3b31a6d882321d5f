package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * A topic that has been added to the message multiplexer.
 *
 */
@MultiplexerOnly
public interface MessageMultiplexerTopic {

    /**
     * @return the topic specification for this topic
     */
    InternalTopicSpecification<?> getTopicSpecification();

    /**
     * @return the ID for this topic
     */
    int getTopicId();

    /**
     * @return the path of the topic
     */
    String getPath();

    /**
     * Indicates that a message is being transmitted.
     *
     * @param valueOrDeltaLength the length of a value or delta message
     * @param bodyLength the length of the body
     */
    void onWriteMessage(int valueOrDeltaLength, int bodyLength);

    /**
     * @return a {@link TopicLoadMessages} instance for this topic
     */
    TopicLoadMessages getLoadMessages();

}
