package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageHeaderTransformer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Notification informing the EP that a client has unsubscribed.
 */
public final class ClientUnsubscribedNotification extends ExternalPublisherControlMessage {

    // Topic subscribed to
    private String theTopic;

    // The id of the client
    private String theClientId;


    /**
     * Construct a message from the given byte buffer containing a serialised message of this type.
     */
    public ClientUnsubscribedNotification(ByteBuffer buffer) throws MessageException {

        // Type code 73 is the value MessageToExternalPublisherUnpacker matches to build this
        // class. When built from a buffer, the fields are filled only by applyFixedHeaders.
        super((byte) 73, buffer);
    }

    /**
     * Construct a control message.
     */
    public ClientUnsubscribedNotification(String clientId, String topic) throws MessageException {

        super((byte) 73);

        // Init
        theClientId = clientId;
        theTopic = topic;

        // Set headers
        setFixedHeaders(clientId, topic);
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.message.extpub.ExternalPublisherControlMessage#isClientUnsubscribed()
     */
    @Override
    public boolean isClientUnsubscribed() {

        return true;
    }

    /*
     * @see com.dortaria.diffusion.message.ControlMessage#applyFixedHeaders()
     */
    @Override
    protected void applyFixedHeaders(List<String> headers, MessageHeaderTransformer headerTransformer) {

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
