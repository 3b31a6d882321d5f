package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;

/**
 * Implementation class for the topic add control message.
 *
 */
public final class TopicAddMessage
    extends TopicControlMessage {

    /**
     * Create a topic add message from the given message buffer
     * 
     * @param buffer The buffer
     * @exception MessageException Invalid values in the buffer
     */
    public TopicAddMessage(ByteBuffer buffer)
        throws MessageException {

        // Parsing of the single topic set header is left to TopicControlMessage.applyFixedHeaders.
        super((byte) 0x16, buffer);
    }

    /**
     * Create a new TopicAddMessage
     *
     * @param topics The topics to add
     */
    public TopicAddMessage(TopicSet topics) {
        // The topics must be non-null, because the superclass serialises them with toString().
        super((byte) 0x16, topics);
    }

    @Override
    public boolean isTopicAdd() {
        return true;
    }
}
