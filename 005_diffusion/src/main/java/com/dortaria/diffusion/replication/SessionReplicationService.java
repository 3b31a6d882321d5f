package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Session Replication service.
 */
public interface SessionReplicationService {

    /**
     * Add a client to the local server and replicate across cluster.
     *
     * @param clients     the client to be added
     * @param stageWaiter a completion stage to wait on for the synchronisation of data with peer sessions.
     * @return a CompletableFuture that will complete when all data has been replicated across cluster.
     */
    public CompletableFuture<Void> add(ClientInfo clients, CompletionStage<?> stageWaiter);

    /**
     * Update which selections subscribe to a topic-selector. This is a replace not an add.
     *
     * @param subscribing   the subscribing session id
     * @param sessionToken  the root session that the client belongs to
     * @param branch        the branch of the subscribing
     * @param topicSelector the topic-selector to associate with the selection
     * @param selectionType the type of topic selection being updated
     */
    public void updateSelections(
            SessionId subscribing,
            SessionToken sessionToken,
            String branch,
            InternalTopicSelector topicSelector,
            TopicSelection.Type selectionType);

    /**
     * Remove a TopicSelection from every branch locally and across cluster.
     *
     * @param client the subscribing session id
     * @param sessionToken the root session that the client belongs to
     * @param topicSelector the topic-selector to remove.
     */
    public void removeSelectionFromAllScopes(
            SessionId client,
            SessionToken sessionToken,
            InternalTopicSelector topicSelector);

    /**
     * Remove a client from the local server and replicate across cluster.
     *
     * @param clientInfo the client to be removed
     * @param sessionToken the root session that the client belongs to
     */
    public void remove(SessionId clientInfo, SessionToken sessionToken);

    /**
     * Return the client info.
     *
     * @param sessionToken the session token
     * @return the client info
     */
    public ClientInfo getClientInfo(SessionToken sessionToken);

    /**
     * Remove all sessions owned by server from cluster, including sessions local to server.
     *
     * @param clusterMember the server to remove
     */
    public void removeAllSessions(ClusterMember clusterMember);

    /**
     * Updates session properties.
     *
     * @param clientId the session's client id
     * @param sessionToken the session token
     * @param sessionProperties the session properties
     */
    public void updateSessionProperties(
            SessionId clientId,
            SessionToken sessionToken,
            Map<String, String> sessionProperties);

    /**
     * Assigns oldInfo to localPeer and updates it.
     * Remove the old connected session in the cluster.
     * If the old session is in the same instance, send the client to reconnect.
     * Notify the other cluster members that the old session has moved to another node.
     * Recover oldInfo and its subscriptions.
     *
     * @param oldInfo  ClientInfo that needs to be recovered.
     * @param newInfo  ClientInfo that needs to be updated.
     * @return the result for Session recovery and clean.
     */
    public SessionRecoveryResult assignUpdateAndRecover(ClientInfo oldInfo, ClientInfo newInfo);

    /**
     * Interface for failover listeners.
     */
    public interface FailoverListener {
        /**
         * Called when a failover is complete.
         *
         * @param sessionId  the client's ID
         */
        public void onFailoverComplete(SessionId sessionId);
    }
}
