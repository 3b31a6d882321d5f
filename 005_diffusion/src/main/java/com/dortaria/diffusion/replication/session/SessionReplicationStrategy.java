package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.info.ClientInfoSource;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The system interface for session replication.
 *
 */
public interface SessionReplicationStrategy extends ClientInfoSource {

    /**
     * Retrieve the client info for the session with sessionToken.
     * @param sessionToken
     *            of the session
     */
    @Override
    ClientInfo getClientInfo(
        final SessionToken sessionToken);

    /**
     * Create a session record in the cluster replication.
     * @param client
     *            the {@link ClientInfo} for the client being replicated
     * @param finishedProvider
     *            a completion stage which completes when the client has
     *            finished initialising.
     */
    CompletableFuture<Void> createSession(
        final ClientInfo client,
        final CompletionStage<?> finishedProvider);

    /**
     * Gets the previous selections for a client with the previous client info
     * and updates the replication record with the new cluster member instance.
     * @param newClientInfo
     *            the new {@link ClientInfo} for the new client connection
     * @param previousClientInfo
     *            the previous ClientInfo.
     * @return The {@link ScopedTopicSelections} the client had prior to
     *         failover, or empty if the session is missing.
     */
    Optional<ScopedTopicSelections> recover(
        final ClientInfo newClientInfo,
        final ClientInfo previousClientInfo);

    /**
     * @param sessionId
     *            of the session's properties being updated
     * @param sessionToken
     *            associated with the session
     * @param sessionProperties
     *            updated properties of the session
     */
    void updateSessionProperties(
        SessionId sessionId,
        SessionToken sessionToken,
        Map<String, String> sessionProperties);

    /**
     * @param sessionId
     *            of the session that selected
     * @param sessionToken
     *            associated with the session
     * @param selectionScope
     *            The selection scope name
     * @param selection
     *            The {@link InternalTopicSelector} that was selected.
     * @param selectionType
     *            The {@link TopicSelection.Type} of selection that was made.
     */
    void onSelection(
        SessionId sessionId,
        SessionToken sessionToken,
        String selectionScope,
        InternalTopicSelector selection,
        TopicSelection.Type selectionType);

    /**
     * @param sessionId
     *            of the session that deselected
     * @param sessionToken
     *            associated with the session
     * @param selector
     *            the {@link InternalTopicSelector} that was deselected
     */
    void onRemoveSelectionFromAllScopes(
            SessionId sessionId,
            SessionToken sessionToken,
            InternalTopicSelector selector);
}
