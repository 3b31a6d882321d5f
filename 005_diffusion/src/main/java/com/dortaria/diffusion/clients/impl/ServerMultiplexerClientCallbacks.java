package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * Interface from {@link MultiplexerClient} to the {@link Client} implementation.
 *
 */
interface ServerMultiplexerClientCallbacks extends MessageQueueMultiplexerClientCallbacks {

    /**
     * Called when a client session selects topics.
     *
     * @param scope the scope for this selection
     * @param selector the selection made
     * @param type the selection type
     */
    void onSelection(String scope, InternalTopicSelector selector, TopicSelection.Type type);

    /**
     * Removes a previous selection.
     *
     * @param selector the selection to remove
     */
    void onRemoveSelectionFromAllScopes(InternalTopicSelector selector);

    /**
     * @return the parser for selector expressions.
     */
    ServerTopicSelectorParser getSelectorParser();

    /**
     * Returns the instance identifier.
     * @return The instance identifier.
     */
    long getServerInstance();

    /**
     * @return the session these callbacks belong to
     */
    InternalClient getInternalClient();
}
