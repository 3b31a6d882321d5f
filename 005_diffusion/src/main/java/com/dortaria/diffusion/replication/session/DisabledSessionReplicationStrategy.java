/*
 * Implements the session replication contract as a no-op: lookups find nothing, creation reports
 * immediate success, recovery reports no earlier selections, and property and selection updates
 * are dropped, so callers can use it like any other strategy.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A {@link SessionReplicationStrategy} that does not pass replication messages.
 *
 */
@Immutable
public final class DisabledSessionReplicationStrategy implements SessionReplicationStrategy {

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        // Returns null rather than throwing, so callers must treat null as meaning no replicated
        // record exists for the token.
        return null;
    }

    @Override
    public CompletableFuture<Void> createSession(
            ClientInfo client,
            CompletionStage<?> finishedProvider) {
        // An already-completed future lets anything chained on creation run at once; the
        // finishedProvider stage is ignored and never awaited.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Optional<ScopedTopicSelections> recover(
            ClientInfo newInfo,
            ClientInfo oldInfo) {
        // Empty is what the Hazelcast-backed strategy returns for a missing session, so every
        // session looks missing and no selections are restored.
        return Optional.empty();
    }

    @Override
    public void updateSessionProperties(
            SessionId sessionId,
            SessionToken sessionToken,
            Map<String, String> sessionProperties) {
        // do nothing
    }

    @Override
    public void onSelection(
            SessionId sessionId,
            SessionToken sessionToken,
            String selectionScope,
            InternalTopicSelector selection,
            TopicSelection.Type type) {
        // do nothing
    }

    @Override
    public void onRemoveSelectionFromAllScopes(
            SessionId sessionId,
            SessionToken sessionToken,
            InternalTopicSelector selector) {
        // do nothing
    }
}
