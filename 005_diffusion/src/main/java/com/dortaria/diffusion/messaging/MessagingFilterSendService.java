package com.dortaria.diffusion.messaging;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The service that sends a request to the request streams of the sessions a filter selects.
 */
@Immutable
public final class MessagingFilterSendService
    implements CommandService<MessagingClientFilterSendRequest, CountOrParserErrors, InternalClient> {

    private final MessagingServicesImpl messaging;

    /**
     * Constructor.
     *
     * @param messaging the server side of messaging
     */
    public MessagingFilterSendService(MessagingServicesImpl messaging) {
        this.messaging = messaging;
    }

    @Override
    public void onRequest(InternalClient session, MessagingClientFilterSendRequest request, ServiceCallback<CountOrParserErrors> callback) {
        messaging.sendToFilter(session, request, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
