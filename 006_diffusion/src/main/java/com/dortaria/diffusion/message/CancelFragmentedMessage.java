package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A message for cancelling the sending of a set of fragments before they are queued
 */
public class CancelFragmentedMessage extends ControlMessage {

    private String theCorrelationId;

    /**
     * Constructor
     * @param buffer
     * @throws MessageException
     */
    public CancelFragmentedMessage(ByteBuffer buffer) throws MessageException {
        // The buffer form reads the id after the superclass constructor has taken the buffer, so
        // the header is looked up only once that constructor has run.
        super((byte) 48, buffer);

        theCorrelationId = getFixedHeader(0);
    }

    /**
     * Constructor
     *
     * @param correlationId
     */
    public CancelFragmentedMessage(String correlationId) {
        super((byte) 48);
        theCorrelationId = correlationId;

        // This single fixed header is what applyFixedHeaders reads back as the correlation id.
        setFixedHeaders(correlationId);
    }

    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders, MessageHeaderTransformer headerTransformer) throws MessageException {
        theCorrelationId = fixedHeaders.get(0);
    }

    /**
     * The method is final, so subclasses cannot change the header count of 1 that index 0 relies
     * on.
     */
    @Override
    protected final int getNumberOfFixedHeaders() {
        return 1;
    }

    @Override
    public boolean isCancelFragments() {
        return true;
    }

    /**
     * @return the message's correlation id
     */
    public String getCorrelationId() {
        return theCorrelationId;
    }

}
