package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Notification informing the EP that a client has subscribed.
 */
public final class ClientSubscribedNotification extends ExternalPublisherControlMessage {

    // Topic subscribed to
    private String theTopic;

    // The id of the client
    private String theClientId;


    /**
     * Construct a message from the given byte buffer containing a serialised message of this type.
     */
    public ClientSubscribedNotification(ByteBuffer buffer) throws MessageException {

        // Type code 70 is the value MessageToExternalPublisherUnpacker matches to build this
        // class. When a message is built from a buffer, the client id and topic fields are filled
        // only by applyFixedHeaders.
        super((byte) 70, buffer);
    }

    /**
     * Construct a control message.
     */
    public ClientSubscribedNotification(String clientId, String topic) throws MessageException {

        super((byte) 70);

        // Init
        theClientId = clientId;
        theTopic = topic;

        // Set headers
        setFixedHeaders(clientId, topic);
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.message.extpub.ExternalPublisherControlMessage#isClientSubscribed()
     */
    @Override
    public boolean isClientSubscribed() {

        return true;
    }

    /*
     * @see com.dortaria.diffusion.message.ControlMessage#applyFixedHeaders()
     */
    @Override
    protected void applyFixedHeaders(List<String> headers, MessageHeaderTransformer headerTransformer) throws MessageException {

        // Init
        theClientId = headers.get(0);
        // Index 0 is the client id and index 1 is the topic, the same order the constructor passes
        // to setFixedHeaders. Changing the order on only one side swaps the two values.
        theTopic = headers.get(1);
    }

    /*
     * @see com.dortaria.diffusion.message.ControlMessage#getNumberOfFixedHeaders()
     */
    @Override
    protected int getNumberOfFixedHeaders() {

        // This must equal the number of headers read in applyFixedHeaders, which is two here.
        return 2;
    }

    /**
     * Returns the subscribed topic
     *
     * @return Topic
     */
    public String getTopic() {

        return theTopic;
    }

    /**
     * Returns the clientId
     *
     * @return The clientId
     */
    public String getClientId() {

        return theClientId;
    }
}
