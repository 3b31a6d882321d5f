package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implementation class for the topic control message.
 *
 */
public abstract class TopicControlMessage
    extends ControlMessage {

    private TopicSet theTopics;

    /**
     * Create a new topic control message
     *
     * @param messageType The type
     * @param topics The topics
     */
    protected TopicControlMessage(byte messageType,
                                  TopicSet topics) {
        // The whole topic set travels as one fixed header: it is written with toString() and read
        // back with the TopicSet(String) constructor.
        super(messageType);

        theTopics = topics;

        // Here topics must not be null. Its string form becomes fixed header 0, which
        // applyFixedHeaders parses back into a TopicSet.
        setFixedHeaders(topics.toString());
    }

    /**
     * Create a new topic control message from a buffer
     *
     * @param messageType The type
     * @param buffer The buffer
     * @exception MessageException Invalid values in the buffer
     */
    protected TopicControlMessage(byte messageType,
                                  ByteBuffer buffer)
            throws MessageException {
        super(messageType, buffer);
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer transformer) {

        // theTopics
        theTopics = new TopicSet(fixedHeaders.get(0));
    }


    @Override
    protected final int getNumberOfFixedHeaders() {
        // Only the topic set header is fixed. This is final, so subclasses cannot add headers.
        return 1;
    }

    @Override
    public final boolean isTopicControlMessage() {
        return true;
    }

    /**
     * Get the topic set associated with this message
     *
     * @return a TopicSet
     */
    public TopicSet getTopicSet() {
        return theTopics;
    }

}
