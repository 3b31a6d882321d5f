/*
 * Connects the command framework to sending a request to one session: each incoming request and
 * its callback are passed unchanged to the shared messaging services, which find the receiving
 * session and bind the callback to its response.
 */
package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The service that sends a request to the request stream of a session.
 */
@Immutable
public final class MessagingSendToSessionService
    implements CommandService<MessagingClientSendRequest, MessagingResponse, ClientSession> {

    private final MessagingServicesImpl messaging;

    /**
     * Constructor.
     *
     * @param messaging the server side of messaging
     */
    public MessagingSendToSessionService(MessagingServicesImpl messaging) {
        this.messaging = messaging;
    }

    @Override
    public void onRequest(ClientSession session, MessagingClientSendRequest request, ServiceCallback<MessagingResponse> callback) {
        // The permission check, the failure for an unknown session and the timeout on the
        // forwarded request all happen inside sendToSession, so this method adds no checks of its
        // own.
        messaging.sendToSession(session, request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
