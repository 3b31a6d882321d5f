/*
 * Single-method check run on a client's attempt to subscribe to a multiplexer topic; the shown
 * implementation returns true when the topic is not supported by the client.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.SubscriberMultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.selections.SelectionCache;

@FunctionalInterface
@MultiplexerOnly
public interface SubscriptionFilter {
    /**
     * System property name read to turn on record compatibility mode.
     */
    String RECORD_COMPATIBILITY_PROPERTY = "diffusion.record_compatibility";

    boolean subscribe(
        ServerMultiplexerState state,
        SubscriberMultiplexerState client,
        MultiplexerTopic topic,
        SelectionCache selectionCache);
}
