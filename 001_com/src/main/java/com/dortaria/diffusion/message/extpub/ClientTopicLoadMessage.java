package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.ClientTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.DataMessageImpl;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

import java.nio.ByteBuffer;

/**
 * Topic load message to an external publisher on behalf of a client
 */
public final class ClientTopicLoadMessage extends ClientTopicMessageImpl {

    /**
     * Construct a message from the given byte buffer containing a serialised message of this type.
     */
    public ClientTopicLoadMessage(ByteBuffer buffer, ByteBufferPool bufferPool) throws MessageException {

        // Type code 60 is the value MessageFromExternalPublisherUnpacker matches to build this
        // class.
        super((byte) 60, buffer, bufferPool);
    }

    /**
     * Construct a message for the given client and topic.
     */
    public ClientTopicLoadMessage(String clientID, String topic, ByteBufferPool bufferPool) throws MessageException {

        super((byte) 60, clientID, topic, bufferPool);
    }

    /**
     * Construct a message from a normal data message.
     */
    private ClientTopicLoadMessage(String clientID, String topic, DataMessageImpl message) throws MessageException {

        // This is private because only duplicate builds a copy from an existing message.
        super((byte) 60, clientID, topic, message);
    }

    @Override
    public boolean isTopicLoad() {

        return true;
    }

    @Override
    public ClientTopicMessage duplicate() throws MessageException {

        // The copy keeps type 60, the same client and topic, and the headers and body of this
        // message.
        return new ClientTopicLoadMessage(getClientID(), getTopicName(), this);
    }
}
