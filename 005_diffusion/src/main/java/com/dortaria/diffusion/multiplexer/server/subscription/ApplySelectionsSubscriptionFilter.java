package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;

import net.jcip.annotations.Immutable;

/**
 * A {@link SubscriptionFilter} that rejects subscribers who select away by
 * applying any
 * {@link SubscriberMultiplexerState#selects(String, SelectionCache) selections}
 * associated with the client.
 *
 */
@Immutable
@MultiplexerOnly
final class ApplySelectionsSubscriptionFilter implements SubscriptionFilter {

    /**
     * A true result rejects the request. A client whose selections no longer select the topic path
     * is rejected. The selection cache is passed unchanged to the client's selects check.
     */
    @Override
    public boolean subscribe(
            ServerMultiplexerState state,
            SubscriberMultiplexerState client,
            MultiplexerTopic topic,
            SelectionCache selectionCache) {

        return !client.selects(topic.getPath(), selectionCache);
    }
}
