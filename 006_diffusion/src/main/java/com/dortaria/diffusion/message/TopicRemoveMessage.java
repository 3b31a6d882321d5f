package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;

/**
 * A {@link ControlMessage} used to indicate that a Client is advised to remove
 * subscriptions to one or more Topics.
 */
public final class TopicRemoveMessage extends TopicControlMessage {

    /**
     * Constructor.
     * @param buffer
     * @throws MessageException
     */
    public TopicRemoveMessage(ByteBuffer buffer) throws MessageException {
        super((byte) 23, buffer);
    }

    /**
     * Constructor.
     * @param topics
     */
    public TopicRemoveMessage(TopicSet topics) {
        super((byte) 23, topics);
    }

    @Override
    public boolean isTopicRemove() {
        return true;
    }
}
