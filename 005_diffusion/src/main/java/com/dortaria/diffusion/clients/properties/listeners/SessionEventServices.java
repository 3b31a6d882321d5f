package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Service access for session event listeners.
 */
public interface SessionEventServices {

    /**
     * Register the session event listener.
     *
     * @param caller the concrete implementation behind this session
     * @param request the request to register to receive session events
     * @param callback the callback to receive the result
     */
    void registerListener(
            InternalClient caller,
            SessionEventListenerRegistrationRequest request,
            CommandService.ServiceCallback<ErrorReportList> callback);

    /**
     * De-register a previously registered session event listener.
     *
     * @param sessionId the session of the listening client
     * @param conversationId the conversation id of the registration request
     */
    void deregisterListener(
            InternalSessionId sessionId,
            ConversationId conversationId);

    /**
     * Return the scheduled executor.
     *
     * @return the scheduled executor
     */
    ScheduledExecutorService getExecutor();

    /**
     * Return the factories for the session event senders.
     *
     * @return the session event sender factories
     */
    SessionEventSenderFactories getSenderFactories();
}
