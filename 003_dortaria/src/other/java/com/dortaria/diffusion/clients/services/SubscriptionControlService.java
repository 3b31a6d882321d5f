/*
 * Subscribes another client, named by session ID, to the topics matched by the request's selector.
 * The client is looked up in ClientSessions. A known client is subscribed and the request is
 * answered with null. An unknown session is reported back as a command error that carries the
 * session ID.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Service which handles {@link SubscriptionRequest}s for InternalClient
 * sessions.
 *
 */
@Immutable
public final class SubscriptionControlService
        implements CommandService<SubscriptionRequest, Void, ClientSession> {

    /**
     * Collection of all clients.
     */
    private final ClientSessions sessions;


    /**
     * Constructor.
     *
     * @param manager where all clients are held.
     */
    public SubscriptionControlService(final ClientSessions manager) {
        this.sessions = manager;
    }

    @Override
    public void onRequest(
            final ClientSession session,
            final SubscriptionRequest request,
            final ServiceCallback<Void> callback) {

        // The session making the request is not used; only the session ID inside the request
        // chooses which client is subscribed.
        final InternalClient client = sessions.getClient(request.getSessionId());
        if (client != null) {
            // The selector is cast to InternalTopicSelector, so a selector of any other class
            // causes a ClassCastException here.
            client.subscribe(
                    (InternalTopicSelector) request.getTopicSelector());

            callback.respond(null);
        } else {
            // Unlike the services that only log an unknown session, this one fails the request, so
            // the caller can see that the target was missing.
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
