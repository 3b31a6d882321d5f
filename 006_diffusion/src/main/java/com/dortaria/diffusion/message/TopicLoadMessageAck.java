package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 *
 * A Topic Load message acknowledgement message
 *
 */
public final class TopicLoadMessageAck extends TopicLoadMessage {


    /**
     * This is set from fixed header 1 when a message is parsed. It stays null for messages built
     * from a topic name.
     */
    private String theAckId;


    /**
     * Construct an TopicLoadMessageAck from a buffer
     * 
     * @param buffer The buffer
     * @param theMap Map to use for short form topic names
     * @exception MessageException Invalid values in the buffer
     */
    public
        TopicLoadMessageAck(ByteBuffer buffer,
                            TopicAliasMap theMap)
            throws MessageException {

        // The buffer must hold both fixed headers, topic and ack id, or applyFixedHeaders cannot
        // read index 1.
        super(buffer, theMap);
    }


    /**
     * @param extMsg The message
     * @exception MessageException An internal message error
     */
    public TopicLoadMessageAck(ExternalMessage extMsg)
        throws MessageException {

        super(extMsg);
    }


    /**
     * @param topicName The topic name
     * @param capacity The capacity of the message
     * @exception MessageException An internal message error
     */
    public TopicLoadMessageAck(String topicName,
                               int capacity)
        throws MessageException {

        super((byte)0x1e,
              capacity, null, topicName);
    }


    @Override
    public boolean isAckRequired() {
        // This is always true for this type, whatever the ack id header holds.
        return true;
    }


    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer transformer)
        throws MessageException {

        // theAckId
        theAckId = fixedHeaders.get(1);

        // topicName
        super.applyFixedHeaders(fixedHeaders, transformer);
    }


    @Override
    protected int getNumberOfFixedHeaders() {
        // The two headers are the topic header at index 0 and the ack id at index 1.
        return 2;
    }


    @Override
    public String getAckId() {
        return theAckId;
    }


    @Override
    TopicMessageImpl createDuplicateMessage(TopicAliasMap theMap,
                                            boolean internal,
                                            int capacity)
        throws MessageException {
        // Duplicates and fragments of an ack become plain TopicLoadMessages with no ack id. The
        // base steps that copy ack settings, type, fragment size and topic are skipped.
        return new TopicLoadMessage(getTopicName(), capacity);
    }
}
