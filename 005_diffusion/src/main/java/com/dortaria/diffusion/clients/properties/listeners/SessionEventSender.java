package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A component used to send batches of session properties events
 * to a client.
 */
public interface SessionEventSender {

    /**
     * Send events to the client(s) designated by instances of this
     * class.
     *
     * @param eventBatch the batch of events to send
     */
    void sendEvents(SessionPropertiesEventBatch eventBatch);

    /**
     * Factory for SessionEventSender instances.
     */
    interface Factory {

        /**
         * Create an instance of {@link SessionEventSender}.
         *
         * @param clientContext the context of the listener associated with this class
         * @param client the client to send the events to
         * @param serviceLocator a source of command service references to use to send events
         * @return the created instance
         */
        SessionEventSender create(
                ConversationId clientContext,
                InternalClient client,
                OneWayServiceLocator serviceLocator);
    }
}
