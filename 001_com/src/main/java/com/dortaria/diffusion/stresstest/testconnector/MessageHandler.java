package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * Provides an interface for handling message received from
 * the server
 *
 */
public interface MessageHandler {


    /**
     * Provides an interface for handling incoming messages
     * 
     * @param aMessage The message sent from the server.
     */
    void handleMessage(TopicMessage aMessage);
}
