package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;

/**
 * Implementation of a topic Remove message.
 *
 */
public final class TopicRemoveMessage extends TopicControlMessage {
    /**
     * Constructor for inbound topic remove messages.
     *
     * @param aByteBuffer
     * @throws MessageException
     */
    public TopicRemoveMessage(final ByteBuffer aByteBuffer)
        throws MessageException {
        // Both constructors use the same type, 23, for inbound and outbound remove messages.
        super((byte) 23, aByteBuffer);
    }

    /**
     * Constructor for outbound topic remove messages.
     *
     * @param aTopicSet
     * @throws MessageException
     */
    public TopicRemoveMessage(final TopicSet aTopicSet)
        throws MessageException {
        super((byte) 23, aTopicSet);
    }

    /**
     * This flag lets callers spot remove messages without checking the class.
     */
    @Override
    public boolean isTopicRemove() {
        return true;
    }
}
