package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The service that sends a request to the handler registered for its path.
 */
@Immutable
public final class MessagingSendService
    implements CommandService<MessagingSendRequest, MessagingResponse, ClientSession> {

    private final MessagingServicesImpl messaging;

    /**
     * Constructor.
     *
     * @param messaging the server side of messaging
     */
    public MessagingSendService(MessagingServicesImpl messaging) {
        this.messaging = messaging;
    }

    @Override
    public void onRequest(ClientSession session, MessagingSendRequest request, ServiceCallback<MessagingResponse> callback) {
        messaging.sendToPath(session, request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
