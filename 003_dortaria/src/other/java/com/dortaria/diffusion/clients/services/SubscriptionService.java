/*
 * Subscribes the requesting session itself to the topics matched by the selector, which is the
 * whole request. It answers with null after subscribe returns.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Service which handles {@link TopicSelector}s for ClientSession
 * sessions.
 *
 */
@Immutable
public final class SubscriptionService
        implements CommandService<TopicSelector, Void, ClientSession> {

    @Override
    public void onRequest(
            final ClientSession client,
            final TopicSelector selector,
            final ServiceCallback<Void> callback) {

        // The cast requires the selector to be an InternalTopicSelector; any other class throws
        // before the response is sent.
        client.subscribe((InternalTopicSelector) selector);
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
