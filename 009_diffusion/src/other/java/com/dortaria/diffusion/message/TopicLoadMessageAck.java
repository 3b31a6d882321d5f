package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implementation of an ACK topic load message.
 *
 */
public final class TopicLoadMessageAck extends TopicMessageImpl {
    /**
     * Acknowledgement ID.
     */
    private String theAckId;

    /**
     * Inbound message constructor.
     *
     * @param aByteBuffer
     * @param aBufferPool
     * @throws MessageException
     */
    public TopicLoadMessageAck(ByteBuffer aByteBuffer,
      ByteBufferPool aBufferPool)
        throws MessageException {
        // The type value 30 matches the one setAckRequired gives a non-delta topic message.
        super((byte) 30,
          aByteBuffer,
          aBufferPool,
          null);
    }

    /**
     * This type always needs an ACK, whatever the inherited flag says.
     */
    @Override
    public boolean isAckRequired() {
        return true;
    }

    @Override
    protected void applyFixedHeaders(List<String> aList,
      MessageHeaderTransformer aHeaderTransformer)
        throws MessageException {
        // Set the ACK ID from the fixed header.
        theAckId = aList.get(1);

        // The ACK ID is read from index 1 before the superclass sets the topic name from index 0.
        super.applyFixedHeaders(aList, aHeaderTransformer);
    }

    /**
     * This is fixed at 2 because the inherited count only reaches 2 after setAckRequired, which is
     * never called here.
     */
    @Override
	protected int getNumberOfFixedHeaders() {
        // Topic header plus the ACK ID.
        return 2;
    }

    @Override
    public String getAckId() {
        return theAckId;
    }

    @Override
    public final boolean isTopicLoad() {
        return true;
    }

    /**
     * The copy is a plain load message with no ACK ID and no ACK flag.
     */
    @Override
    TopicMessageImpl createDuplicateMessage()
        throws MessageException {
        // Duplicating an ACK for now
        // just creates a basic Topic Load message.
        return new TopicLoadMessage(getTopicName(), getBufferPool());
    }
}
