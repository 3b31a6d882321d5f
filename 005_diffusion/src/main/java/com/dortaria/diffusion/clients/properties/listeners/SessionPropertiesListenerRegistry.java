package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

/**
 * Registry of session property listener dispatchers for clients.
 */
public interface SessionPropertiesListenerRegistry {

    /**
     * Register the listener.
     *
     * @param sessionId           the session to allow a notification for.
     * @param cid                 a conversationId for the listener (allows for interaction with deregister).
     * @param requiredProperties  the properties that should be sent in the notification.
     * @param sender              the sender implementation that send in the notification over the registered service
     * @param callback            a callback for sending an error report back to the listener
     */
    void register(
        InternalSessionId sessionId,
        ConversationId cid,
        Set<String> requiredProperties,
        SessionEventSender sender,
        CommandService.ServiceCallback<Void> callback);

    /**
     * Deregister the listener for the specified client.
     *
     * @param client the session the listener is for
     */
    void deregister(InternalSessionId client);
}
