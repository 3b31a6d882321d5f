package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.MessagingControl;

import java.util.List;

/**
 * Register message receiver client handler.
 *
 */
public interface MessageReceiverRegistration {

    /**
     * Register an application-defined incoming message handler.
     *
     * @param topicSelector
     *            A topic selector expression selecting the topics to
     *            receive messages for.
     * @param receiver
     *            Custom handler for incoming messages.
     * @param propertyList
     *            A list of session property names. The sending session's
     *            values of these properties are passed to the receiver with
     *            each message.
     */
    public void registerMessageReceiver(
            String topicSelector,
            MessagingControl.MessageHandler receiver,
            List<String> propertyList);
}
