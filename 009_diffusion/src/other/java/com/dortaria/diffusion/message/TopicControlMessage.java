package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Represents a message to add, remove or load topics.
 * <p>
 * Topic control messages always have a single fixed header containing the
 * topic set.
 *
 */

public abstract class TopicControlMessage extends ControlMessage {

    /**
     * The set of topics.
     */
    private TopicSet theTopics;


    /**
     * Constructor for creating from a {@link TopicSet}.
     *
     * @param messageType the type of the message.
     * @param topicSet the (non-null) set of topics objects.
     * @throws MessageException if problem creating the message.
     */
    protected TopicControlMessage(final byte messageType,
                                  final TopicSet topicSet)
        throws MessageException {

        super(messageType);
        theTopics = topicSet;
        // topicSet must be non-null. Its toString form is the header text, which applyFixedHeaders
        // turns back into a TopicSet with the String constructor.
        setFixedHeaders(topicSet.toString());
    }


    /**
     * Constructor when being unpacked from a ByteBuffer.
     *
     * @param messageType the type of the message.
     * @param buffer the input buffer - assume that
     *               this has been aligned
     * @throws MessageException if problem unpacking.
     */
    protected TopicControlMessage(final byte messageType,
                                  final ByteBuffer buffer)
        throws MessageException {

        super(messageType, buffer);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyFixedHeaders(final List<String> fixedHeaders,
            MessageHeaderTransformer headerTransformer) {
        // This runs inside the super constructor, before this class's field initializers.
        // theTopics has no initializer, so it keeps this value. Index 0 exists because exactly one
        // fixed header is required.
        theTopics = new TopicSet(fixedHeaders.get(0));
    }

    /**
     * The topic message only ever has one fixed header.
     *
     * @return the number of fixed headers.
     */
    @Override
    protected final int getNumberOfFixedHeaders() {
        // This is final so that applyFixedHeaders can rely on exactly one fixed header.
        return 1;
    }


    /**
     * @return true.
     */
    @Override
    public final boolean isTopicControlMessage() {
        return true;
    }


    /**
     * @return the topic set for the message.
     */
    public TopicSet getTopicSet() {
        return theTopics;
    }
}
