/*
 * Keeps, per subscriber identity and conversation, an accumulated TopicSelections built from
 * select and deselect operations on topic selectors. Each add or remove folds one more selector
 * onto the stored selections for that pair, and selectsPath evaluates the result for a topic path.
 * removeAllSelections, removeSubscriber and walkSelections work on the same single map, so all
 * calls must come from one thread.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selections.SelectionCache;
import com.dortaria.diffusion.topics.selections.TopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Used in ServerMultiplexer for managing topic notification registrations.
 */
@NotThreadSafe
public final class MultiplexerTopicNotificationSelections implements TopicNotificationSelections {
    /**
     * Keyed by client identity; each inner map holds one TopicSelections per conversation,
     * replaced with a new value on every add or remove.
     */
    private final IntObjectMap<Map<ConversationId, TopicSelections>> selections = HPPCFactory.createIntObjectMap();

    @Override
    public void add(
        final SubscriberMultiplexerState client,
        final ConversationId cid,
        final InternalTopicSelector selector) {
        final int identity = client.getIdentity();
        Map<ConversationId, TopicSelections> snapshots;
        // indexOf returns a negative slot when the identity is absent, and indexInsert takes that
        // same negative value to place the new entry without hashing the key a second time.
        final int index = selections.indexOf(identity);
        if (index < 0) {
            snapshots = new HashMap<>();
            selections.indexInsert(index, identity, snapshots);
        }
        else {
            snapshots = selections.indexGet(index);
        }

        // A conversation with no prior entry starts from TopicSelections.EMPTY, so the first add
        // for a pair stores EMPTY plus one SELECT.
        snapshots.put(
            cid,
            snapshots.getOrDefault(
                cid,
                TopicSelections.EMPTY).with(selector, TopicSelection.Type.SELECT));
    }

    @Override
    public void remove(
        final SubscriberMultiplexerState client,
        final ConversationId cid,
        final InternalTopicSelector selector) {
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots == null) {
            return;
        }

        final TopicSelections snapshot = snapshots.get(cid);
        if (snapshot == null) {
            return;
        }

        // A deselect is recorded as another operation rather than deleting anything, so the
        // conversation entry stays even when nothing is left selected; only removeAllSelections
        // and removeSubscriber drop entries.
        snapshots.put(cid, snapshot.with(selector, TopicSelection.Type.DESELECT));
    }

    @Override
    public void removeAllSelections(final SubscriberMultiplexerState client, final ConversationId cid) {
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots != null) {
            snapshots.remove(cid);
            if (snapshots.isEmpty()) {
                // If there are no more selections for the client, clean up the map
                selections.remove(client.getIdentity());
            }
        }
    }

    @Override
    public void removeSubscriber(final int subscriber) {
        // Drops every conversation's selections for that identity at once; absent identities are
        // ignored.
        selections.remove(subscriber);
    }

    @Override
    public boolean selectsPath(
        final SubscriberMultiplexerState client,
        final ConversationId cid,
        final String topicPath,
        final SelectionCache selectionCache) {
        final Map<ConversationId, TopicSelections> snapshots = selections.get(client.getIdentity());
        if (snapshots == null) {
            return false;
        }

        final TopicSelections snapshot = snapshots.get(cid);
        if (snapshot == null) {
            return false;
        }

        return snapshot.selects(topicPath, selectionCache);
    }

    @Override
    public void walkSelections(final TopicNotificationSelectionReader reader) {
        // Visits each (identity, conversation, selections) triple; the cast picks the Map.forEach
        // overload that takes a BiConsumer.
        final IntObjectProcedure<Map<ConversationId, TopicSelections>> operation =
            (subscriber, snapshots) -> snapshots.forEach(
                (BiConsumer<ConversationId, TopicSelections>)(cid, snapshot) -> reader.consume(
                subscriber,
                cid,
                snapshot));
        selections.forEach(operation);
    }

    @Override
    public boolean hasSelections() {
        // Reports whether any client entry exists, not whether any selector still selects a path,
        // since deselected entries stay in the map.
        return !selections.isEmpty();
    }

    /**
     * Functional interface for reader for walking selections.
     */
    @FunctionalInterface
    interface TopicNotificationSelectionReader {
        void consume(int subscriber, ConversationId cid, TopicSelections snapshot);
    }
}
