/*
 * Decodes a delta message that requires acknowledgement and takes its ack id from a second fixed
 * header. It always reports ack required, never conflates, and duplicates into a plain
 * DeltaMessage.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements the diffusion.wire.DeltaMessageAck message.
 *
 */
public final class DeltaMessageAck extends DeltaMessage {

    private String theAckId;

    /**
     * Constructor.
     *
     * @param buffer
     * @param aliasMap
     * @throws MessageException
     */
    public DeltaMessageAck(ByteBuffer buffer, TopicAliasMap aliasMap) throws MessageException {
        super(buffer, aliasMap);
    }

    /**
     * Constructor.
     * @param message
     * @throws MessageException
     */
    public DeltaMessageAck(ExternalMessage message) throws MessageException {
        super(message);
    }

    @Override
    public boolean isAckRequired() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) throws MessageException {
        // The ack id is read from index 1 before the superclass processes index 0, the topic,
        // which the superclass may rewrite.
        theAckId = fixedHeaders.get(1);
        super.applyFixedHeaders(fixedHeaders, headerTransformer);
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        return 2;
    }

    @Override
    public String getAckId() {
        return theAckId;
    }

    @Override
    TopicMessageImpl createDuplicateMessage(TopicAliasMap topicAliasMap, boolean copyBody, int capacity) throws MessageException {
        // Ignores the alias map and copyBody arguments and builds an ordinary DeltaMessage, so the
        // ack id and ack requirement are not carried over; setTopic then gives the duplicate this
        // message's topic.
        DeltaMessage message =  new DeltaMessage(getTopicName(), capacity);
        message.setTopic(getTopic());
        return message;
    }

    @Override
    public boolean canConflate() {
        // acks can not be conflated
        return false;
    }
}
