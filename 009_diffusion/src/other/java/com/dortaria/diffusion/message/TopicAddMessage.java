package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;

/**
 * Special message to cause client-side topics to be created.
 *
 */

public final class TopicAddMessage extends TopicControlMessage {


    /**
     * Constructor for unpacking from a ByteBuffer.
     *
     * @param buffer the ByteBuffer to unpack (assumes offset to start of
     *        incoming message).
     * @throws MessageException on error.
     */
    public TopicAddMessage(final ByteBuffer buffer)
            throws MessageException {
        // Both constructors must use the same type byte so that a built message and its unpacked
        // form agree.
        super((byte) 22, buffer);
    }


    /**
     * Constructor for a message with a set of topics to be
     * added.
     *
     * @param topicSet the set of topics.
     * @throws MessageException if problem creating
     *         message.
     */
    public TopicAddMessage(final TopicSet topicSet)
        throws MessageException {

        super((byte) 22, topicSet);
    }

    /**
     *
     * @return true.
     */
    @Override
    public boolean isTopicAdd() {
        // This is the only override that identifies this class as a topic add message.
        return true;
    }
}
