package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * interface for an object that can be used to listen for server acknowledgement events
 * 
 * 
 */
@Deprecated
public interface ServerAckListener {

    /**
     * Raised when a message sent to the server was not acknowledged by the server within the acknowledge
     * timeout.
     * 
     * @param sc the server connection
     * @param m the message
     */
    void messageNotAcknowledged(ServerConnection sc, TopicMessage m);

}
