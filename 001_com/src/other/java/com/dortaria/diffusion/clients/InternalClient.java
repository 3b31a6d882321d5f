package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Interface for clients which sit inside the server itself, allowing
 * internal messages to be sent to them.
 */
public interface InternalClient {

    /**
     * Send an internal message which has a topic
     * @param message the message to send
     * @return true if the message was successfully sent
     */
    public boolean sendInternal(TopicMessage message) throws APIException;

}
