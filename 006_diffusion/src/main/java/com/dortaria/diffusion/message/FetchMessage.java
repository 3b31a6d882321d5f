package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * This control message is sent by the client to request a set of messages
 * for a of topics in a simple non-streaming request.
 */
public final class FetchMessage extends ControlMessage {

    private TopicSet theTopics;

    /**
     * Constructor for FetchMessage decoding
     *
     * @param buffer
     * @throws MessageException
     */
    public FetchMessage(ByteBuffer buffer) throws MessageException {
        super((byte) 33, buffer);
    }

    /**
     * Constructor for constructing a Fetch message.
     *
     * @param topics the topics the client is interested in
     * @param params the additional parameters for the request (can be null)
     * @throws MessageException if a MessageLimitException occurs to indicate the
     * actual maximum number of topics allowed.
     */
    public FetchMessage(TopicSet topics, List<String> params) throws MessageException {
        super((byte) 33);
        theTopics = topics;

        // The whole topic set travels as one fixed header. TopicSet.toString and the
        // TopicSet(String) constructor must round-trip for applyFixedHeaders to rebuild it.
        setFixedHeaders(topics.toString());

        // A null params list adds no headers. A null topics argument throws at toString above.
        if(params != null) {
            setHeaders(params);
        }
    }

    @Override
    public boolean isFetchRequest() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) {
        theTopics = new TopicSet(fixedHeaders.get(0));
    }

    @Override
    protected final int getNumberOfFixedHeaders() {
        return 1;
    }

    /**
     * @return the topic set for this fetch request
     */
    public TopicSet getTopicSet() {
        return theTopics;
    }
}
