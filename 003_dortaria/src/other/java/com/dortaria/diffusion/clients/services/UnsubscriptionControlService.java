/*
 * Unsubscribes another client, named by session ID, from the topics matched by the request's
 * selector. It mirrors SubscriptionControlService: it looks the client up in ClientSessions and
 * unsubscribes it with the CONTROL reason, then answers with null. An unknown session becomes a
 * command error carrying the session ID.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Service which handles unsubscription {@link SubscriptionRequest}s for
 * InternalClient sessions.
 *
 */
@Immutable
public final class UnsubscriptionControlService
        implements CommandService<SubscriptionRequest, Void, ClientSession> {

    /**
     * Collection of all clients.
     */
    private final ClientSessions clientSessions;


    /**
     * Constructor.
     *
     * @param manager where all clients are held.
     */
    public UnsubscriptionControlService(final ClientSessions manager) {
        // Used only to resolve session IDs; nothing else is stored.
        this.clientSessions = manager;
    }

    @Override
    public void onRequest(
            final ClientSession session,
            final SubscriptionRequest request,
            final ServiceCallback<Void> callback) {

        // The target comes from the request's session ID, not from the requesting session.
        final InternalClient client = clientSessions.getClient(request.getSessionId());
        if (client != null) {
            // The CONTROL reason is passed on with the unsubscribe call; the selector cast has the
            // same InternalTopicSelector requirement as in the subscribe service.
            client.unsubscribe(
                    (InternalTopicSelector) request.getTopicSelector(),
                    Topics.UnsubscribeReason.CONTROL);

            callback.respond(null);
        } else {
            // A missing client fails the request instead of answering with null, so the caller can
            // tell that no client was unsubscribed.
            callback.fail(
                    CommandError.create(
                            "Requested client does not exist",
                            request.getSessionId()));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
