package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base for all messages to an external publisher on behalf of a client
 */
public abstract class ClientTopicMessageImpl extends DataMessageImpl implements ClientTopicMessage {

    // The client's id
    private String theClientID;

    // The name of the topic
    private String theTopicName;


    /**
     * Construct a message from the given byte buffer containing a serialised message of this type.
     */
    protected ClientTopicMessageImpl(byte type, ByteBuffer buffer, ByteBufferPool bufferPool) throws MessageException {

        // The client id and topic stay null here until applyFixedHeaders fills them from the first
        // two headers.
        super(type, buffer, bufferPool, null);
    }

    /**
     * Construct a message.
     */
    protected ClientTopicMessageImpl(byte type, String clientID, String topic, ByteBufferPool bufferPool) throws MessageException {

        super(type, bufferPool);

        // Init
        theClientID = clientID;
        theTopicName = topic;

        // Set headers
        setFixedHeaders(theClientID, theTopicName);
    }

    /**
     * Construct a message.
     */
    protected ClientTopicMessageImpl(byte type, String clientID, String topic, DataMessageImpl message) throws MessageException {

        // The client id and topic are set as fixed headers first. The source message's headers and
        // body are then copied onto the new message.
        this(type, clientID, topic, message.getBufferPool());

        // Set headers
        setHeaders(message.getHeaders());

        // Set body
        setBodyFromMessage(message);
    }

    /*
     * @see com.dortaria.diffusion.message.DataMessageImpl#applyFixedHeaders()
     */
    @Override
    protected final void applyFixedHeaders(List<String> headers, MessageHeaderTransformer headerTransformer) throws MessageException {

        // Init
        theClientID = headers.get(0);
        // Index 0 is the client id and index 1 is the topic, matching the order passed to
        // setFixedHeaders in the constructor.
        theTopicName = headers.get(1);
    }

    /*
     * @see com.dortaria.diffusion.message.DataMessageImpl#getNumberOfFixedHeaders()
     */
    @Override
    protected final int getNumberOfFixedHeaders() {

        // This is final so every subclass carries exactly these two leading headers. Changing the
        // count also means changing applyFixedHeaders.
        return 2;
    }

    @Override
    public final String getClientID() {

        return theClientID;
    }

    @Override
    public final String getTopicName() {

        return theTopicName;
    }

    /**
     * These are defaults for all client topic messages. Subclasses may override them, as
     * ClientTopicLoadMessage does for isTopicLoad.
     */
    @Override
    public boolean isDelta() {

        return false;
    }

    @Override
    public boolean isTopicLoad() {

        return false;
    }

    @Override
    public boolean isExclusive() {

        return false;
    }

    @Override
    public boolean isClientTopicMessage() {

        return true;
    }
}
