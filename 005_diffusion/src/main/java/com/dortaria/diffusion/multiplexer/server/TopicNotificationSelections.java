package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Interface for selectors and paths that have been selected by them, in a
 * notifyingTopic. Contains the subscriptions that have been selected, and
 * events that can be raised.
 */
public interface TopicNotificationSelections {

    /**
     * Add to the notification client's selections.
     *
     * @param subscriberMultiplexerState the non null
     * {@link SubscriberMultiplexerState} that created the
     * selection.
     * @param conversationId the non null {@link ConversationId}.
     * @param selection the non null {@link InternalTopicSelector}.
     */
    void add(
        SubscriberMultiplexerState subscriberMultiplexerState,
        ConversationId conversationId,
        InternalTopicSelector selection);

    /**
     * Remove a selection.
     *
     * @param subscriberMultiplexerState the non null
     * {@link SubscriberMultiplexerState} that created the
     * selection.
     * @param conversationId the non null {@link ConversationId}.
     * @param selector the non null {@link InternalTopicSelector}.
     */
    void remove(
        SubscriberMultiplexerState subscriberMultiplexerState,
        ConversationId conversationId,
        InternalTopicSelector selector);

    /**
     * Remove all selections for a given client.
     *
     * @param subscriberMultiplexerState the non null
     * {@link SubscriberMultiplexerState} that created the
     * selection.
     * @param selector the non null {@link ConversationId}.
     */
    void removeAllSelections(
        SubscriberMultiplexerState subscriberMultiplexerState,
        ConversationId selector);

    /**
     * Remove all selections for a given client.
     *
     * @param clientId the client id.
     */
    void removeSubscriber(int clientId);

    /**
     * Determine if the the TopicTree path of newTopic is selected by any of the
     * TopicSelectors from clients under the client.
     *
     * @param subscriberMultiplexerState the non null
     * {@link SubscriberMultiplexerState} that created the
     * selection.
     * @param conversationId the non null {@link ConversationId}.
     * @param newPath selection.
     * @param selectionCache selection.
     * @return true if the topic is selected, false otherwise.
     */
    boolean selectsPath(
        SubscriberMultiplexerState subscriberMultiplexerState,
        ConversationId conversationId,
        String newPath,
        SelectionCache selectionCache);

    /**
     * Read through all of the topic notification selections.
     *
     * @param reader {@link MultiplexerTopicNotificationSelections.TopicNotificationSelectionReader}
     *               for reading InternalTopicSelectors.
     */
    void walkSelections(MultiplexerTopicNotificationSelections.TopicNotificationSelectionReader reader);

    /** Whether any topic notification selections are held. */
    boolean hasSelections();
}
