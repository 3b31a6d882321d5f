/*
 * Answers a subscription request only by checking whether the client's identity is already in the
 * topic's subscriber set; true is the rejecting answer, and the server state and selection cache
 * are not used.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;

import net.jcip.annotations.Immutable;

/**
 * A {@link SubscriptionFilter} that rejects clients previously
 * subscribed to the topic of a subscription request.
 *
 */
@Immutable
@MultiplexerOnly
final class AlreadySubscribedSubscriptionFilter implements SubscriptionFilter {

    @Override
    public boolean subscribe(
            ServerMultiplexerState state,
            SubscriberMultiplexerState client,
            MultiplexerTopic topic,
            SelectionCache selectionCache) {

        // The topic's subscribers are tracked by this integer identity, so the lookup uses it
        // rather than the client object.
        int subscriberIdentity = client.getIdentity();
        return topic.hasSubscriber(subscriberIdentity);
    }
}
