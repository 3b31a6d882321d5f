/*
 * Handles an unsubscribe request by removing the client's subscriptions that match the requested
 * topic selector and replying with an empty response. It holds no state, so one instance can serve
 * every request.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Command service that unsubscribes a set of topics from a client.
 */
@Immutable
public class UnsubscriptionService implements CommandService<TopicSelector, Void, ClientSession> {

    @Override
    public void onRequest(
            ClientSession client,
            TopicSelector selector,
            ServiceCallback<Void> callback) {
        // The selector is cast to InternalTopicSelector, so any other TopicSelector implementation
        // fails with ClassCastException before the callback is answered.
        client.unsubscribe((InternalTopicSelector) selector, Topics.UnsubscribeReason.REQUESTED);
        callback.respond(null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
