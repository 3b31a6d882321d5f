package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.AttachableTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;

/**
 * A delta message that also carries one object of the publisher's, which is
 * not sent with the message.
 */
public class DeltaMessageWithAttachment extends DeltaMessage implements AttachableTopicMessage {

    private Object theAttachment;

    /**
     * Constructor.
     *
     * @param topic the topic
     * @param capacity the capacity of the message
     * @param attachment the object to attach
     * @throws MessageException an internal message error
     */
    public DeltaMessageWithAttachment(String topic, int capacity, Object attachment) throws MessageException {
        super(topic, capacity);
        theAttachment = attachment;
    }

    /**
     * Attach an object, unless the message has been locked for sending.
     *
     * @return true if the object was attached
     */
    @Override
    public boolean setAttachment(Object object) {
        if (isLocked()) {
            return false;
        }
        theAttachment = object;
        return true;
    }

    @Override
    public Object getAttachment() {
        return theAttachment;
    }
}
