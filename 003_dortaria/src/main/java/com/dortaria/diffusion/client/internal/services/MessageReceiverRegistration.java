package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.MessagingControl;

/**
 * The API for registering a client to receive messages sent on particular topic paths.
 *
 */
public interface MessageReceiverRegistration {

    /**
     * Register a message handler to receive messages sent in the context of a topic path.
     *
     * @param topicPath
     *            topic path
     * @param receiver
     *            the callback for received messages
     */
    void registerMessageReceiver(String topicPath, final MessagingControl.MessageHandler receiver);

}
