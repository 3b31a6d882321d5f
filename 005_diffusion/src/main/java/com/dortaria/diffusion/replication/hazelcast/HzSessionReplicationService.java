/*
 * Keeps each client session's replicated state in a cluster-wide Hazelcast map keyed by session
 * token, recording with it the UUID of the member that owns the session. Changes to one session
 * run as entry processors on its key. Storing a new session and changing selections are
 * asynchronous; the other calls block, and failures are logged rather than thrown. Recovery moves
 * the entry to the new token, claims it for the local member and notifies the former owner through
 * a topic named by that owner's UUID, which the constructor subscribes to for the local member. A
 * shut-down Hazelcast instance is handled as a quiet no-op with a debug log.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.replication.hazelcast.sessions.GetClientInfo;
import com.dortaria.diffusion.replication.hazelcast.sessions.RemoveIfAssignedToServer;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;
import com.dortaria.diffusion.replication.hazelcast.sessions.UpdateSessionProperties;
import com.dortaria.diffusion.replication.session.recover.SessionMissingResult;
import com.dortaria.diffusion.replication.session.recover.SessionNeedsUpdateResult;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;

/**
 * Replication service for session data.
 * <p>
 * A global map is configured containing each session's data and assigned server.
 *
 */
public final class HzSessionReplicationService implements SessionReplicationService {

    private static final Logger LOG = I18nLogger.getLogger(HzSessionReplicationService.class);

    /**
     * Name of the shared client information map.
     */
    public static final String CLIENTS = "df.hz.c";

    private final ClusterMember localMember;
    /**
     * Shared session map; every member obtains the same map by name, so each entry is visible
     * cluster-wide.
     */
    private final IMap<SessionToken, SessionData> sessions;
    private final HazelcastInstance hz;

    /**
     * Constructor.
     *
     * @param hz                {@link HazelcastInstance}
     * @param failoverListener  a {@link FailoverListener} to be called when failover of a session
     *                          to another cluster member has completed.
     */
    public HzSessionReplicationService(HazelcastInstance hz, SessionReplicationService.FailoverListener failoverListener) {
        this.hz = hz;
        this.sessions = hz.getMap(CLIENTS);
        // The local UUID is stored as the assigned server in new session data and also names the
        // topic this member listens on for failover notices.
        this.localMember = new HazelcastClusterMember(hz.getCluster().getLocalMember());

        // install listener to be called when another member has recovered a session assigned to this member
        hz.<SessionId>getTopic(localMember.getUuid())
            .addMessageListener(message -> failoverListener.onFailoverComplete(message.getMessageObject()));
    }

    @Override
    public CompletableFuture<Void> add(final ClientInfo clientInfo, CompletionStage<?> sessionEstablished) {
        SessionId sid = clientInfo.getSessionId();

        try {
            // Store failures are logged and turned into a normal null completion, so `result` can
            // only complete exceptionally through the session establishment hook below.
            CompletableFuture<Void> result = sessions
                .submitToKey(
                    clientInfo.getSessionToken(),
                    new ReplicateSession(new SessionData(clientInfo, localMember.getUuid())))
                .exceptionally(throwable -> {
                    LOG.error("CLUSTERING_SESSION_REPLICATION_STORE_SESSION_FAILED", sid, throwable);
                    return null;
                }).toCompletableFuture();

            sessionEstablished.whenComplete((r, t) -> {
                // True only when establishment failed and that failure was the one to complete
                // `result`, i.e. the store had not yet finished; if the store had already
                // completed, completeExceptionally returns false and nothing is logged.
                if (!(t == null || !result.completeExceptionally(t))) {
                    LOG.debug(
                        "Connection of session {} timed out before session data was stored in the data grid",
                        sid);
                }
            });

            // The returned future completes when the entry processor finishes or establishment
            // fails, whichever comes first.
            return result;
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to replicate session {}", sid, e);
            return CompletableFuture.completedFuture(null);
        }
    }

    @Override
    public void updateSelections(
        SessionId sessionId,
        SessionToken sessionToken,
        String selectionScope,
        InternalTopicSelector selector,
        TopicSelection.Type selectionType) {

        try {
            // Fire-and-forget: the caller gets no result, and a failed update is only logged, with
            // false as the fallback value.
            sessions
                .submitToKey(
                    sessionToken,
                    new ApplySelectionEvent(selectionScope, selector, selectionType))
                .exceptionally(throwable -> {
                    LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_SELECTIONS_FAILED", sessionId, throwable);
                    return false;
                });
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update selections for {}", sessionId, e);
        }
    }

    @Override
    public void removeSelectionFromAllScopes(
        SessionId sessionId,
        SessionToken sessionToken,
        InternalTopicSelector selector) {

        try {
            // Same asynchronous, log-only error handling as updateSelections, but the processor
            // drops the selector from every scope.
            sessions
                .submitToKey(
                    sessionToken,
                    new ApplyRemoveSelectionFromAllScopes(selector))
                .exceptionally(throwable -> {
                    LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_SELECTIONS_FAILED", sessionId, throwable);
                    return false;
                });
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update selections for {}", sessionId, e);
        }
    }

    @Override
    public void remove(SessionId sessionId, SessionToken sessionToken) {
        try {
            // Need to make sure we only remove the session if it is assigned to this server.
            // Otherwise it may have been recovered to another server.

            sessions.executeOnKey(sessionToken, new RemoveIfAssignedToServer(localMember));
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SESSION_FAILED", sessionId, e);
        }
    }

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        try {
            // Runs on the key's owning partition and returns whatever client info the processor
            // extracts; any grid failure yields null.
            return sessions.executeOnKey(sessionToken, new GetClientInfo());
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to get client info", e);
            return null;
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_LOOKUP_SESSION_BY_TOKEN_FAILED", e);
            return null;
        }
    }

    @Override
    public void removeAllSessions(ClusterMember clusterMember) {
        LOG.debug("Removing clients that were connected to {}", clusterMember);

        try {
            // The processor runs against every entry in the map, so only sessions whose assigned
            // server is the given member are removed.
            sessions.executeOnEntries(new RemoveIfAssignedToServer(clusterMember));
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to remove sessions", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_REMOVE_SERVER_FAILED", e);
        }
    }

    @Override
    public void updateSessionProperties(SessionId sessionId, SessionToken sessionToken, Map<String, String> properties) {
        try {
            // The processor reports false when no session exists for the token, which is logged as
            // an update of a missing session.
            boolean updated = sessions
                .executeOnKey(
                    sessionToken,
                    new UpdateSessionProperties(properties))
                .booleanValue();

            if (!updated) {
                LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_MISSING_SESSION", sessionId);
            }
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to update session properties", e);
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_UPDATE_FAILED", sessionId);
        }
    }

    @Override
    public SessionRecoveryResult assignUpdateAndRecover(ClientInfo clientInfo, ClientInfo oldClientInfo) {
        InternalSessionId sessionId = clientInfo.getSessionId();

        try {
            // Removing under the old token both reads the previous data and takes it out, so the
            // session cannot remain under the token it was recovered from.
            SessionData oldData =
                sessions.remove(oldClientInfo.getSessionToken());

            if (oldData == null) {
                // Nothing was stored for the old token, so there is nothing to recover.
                return SessionMissingResult.INSTANCE;
            }

            // The new entry is claimed by the local member and carries over the old selections, so
            // the recovered session keeps its subscriptions.
            sessions.put(
                clientInfo.getSessionToken(),
                new SessionData(clientInfo, localMember.getUuid(), oldData.getSelections()));

            String oldServer = oldData.getAssignedServer();
            // Example: if the old entry was assigned to member "B" and this member is "A", the
            // session ID is published on topic "B", triggering B's failover listener; a null or
            // local owner needs no message.
            if (oldServer != null && !localMember.getUuid().equals(oldServer)) {
                // it is remote member, must send message to it
                hz.<InternalSessionId>getTopic(oldServer).publish(sessionId);
            }

            // The old selections are returned so the caller can reapply them to the recovered
            // session.
            return new SessionNeedsUpdateResult(oldData.getSelections());
        }
        catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shutdown, unable to recover session", e);
            // Shutdown and grid failures are both reported as a missing session, so the caller
            // cannot recover it.
            return SessionMissingResult.INSTANCE;
        }
        catch (HazelcastException e) {
            LOG.error("CLUSTERING_SESSION_REPLICATION_RECOVER_SESSION_FAILED", sessionId, e);
            return SessionMissingResult.INSTANCE;
        }
    }
}
