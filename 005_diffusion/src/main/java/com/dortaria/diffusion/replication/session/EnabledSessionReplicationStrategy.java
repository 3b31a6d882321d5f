package com.dortaria.diffusion.replication.session;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.CloseReasonUtils;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.replication.SessionReplicationService;
import com.dortaria.diffusion.replication.hazelcast.HzSessionReplicationService;
import com.dortaria.diffusion.replication.session.recover.SessionRecoveryResult;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Startable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SessionReplicationStrategy} that uses Hazelcast to replicate the
 * session.
 *
 */
@ThreadSafe
public final class EnabledSessionReplicationStrategy implements SessionReplicationStrategy, Startable {
    private static final Logger LOG = LoggerFactory.getLogger(EnabledSessionReplicationStrategy.class);
    /**
     * Milliseconds a recoverable session's record is kept after close, read once when the class
     * loads; defaults to 30000, or 30 seconds.
     */
    private static final long FAILOVER_TIMEOUT = ConfigurationUtils.getLongSystemProperty("diffusion.replication.failover.timeout", 30000L);

    private final SessionReplicationService service;

    private final ClusterService clusterService;

    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Longest reconnect keep-alive over all connectors, in milliseconds; 0 when no connector
     * configures reconnection.
     */
    private final long failedServerSessionKeepAlive;

    private final ClientSessions clientSessions;

    /**
     * Constructor.
     * @param serverConfig the server configuration
     * @param threadPools the threads to run callbacks
     * @param hz the Hazelcast instance defining the cluster
     * @param clusterService the cluster service
     * @param clientSessions provides access to client sessions
     */
    public EnabledSessionReplicationStrategy(
        ServerConfig serverConfig,
        CommonThreadPools threadPools,
        HazelcastInstance hz,
        ClusterService clusterService,
        ClientSessions clientSessions) {
        // Compute the max configured reconnect timeout in the configuration
        long maxReconnectTimeout = 0L;
        // For example, connectors with keep-alives of 5000 and 60000 plus one with no reconnect
        // config give 60000.
        for (final SessionConfig connectorConfig : serverConfig.getConnectors()) {
            ReconnectConfig reconnect = connectorConfig.getReconnect();
            if (reconnect != null) {
                maxReconnectTimeout = Math.max(reconnect.getKeepAlive(), maxReconnectTimeout);
            }
        }
        // Runs when a session has failed over to another member. It closes the local copy with
        // FAILED_OVER only if this server still holds it; a null lookup means it is already gone
        // here.
        SessionReplicationService.FailoverListener listener = sessionId -> {
            InternalClient client = clientSessions.getInternalClient(sessionId);
            if (client != null) {
                client.close(ClientControl.CloseReason.FAILED_OVER, null);
            }
        };
        service = new HzSessionReplicationService(hz, listener);
        this.clusterService = clusterService;
        this.clientSessions = clientSessions;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        this.failedServerSessionKeepAlive = maxReconnectTimeout;
    }

    /**
     * Constructor.
     * @param sessionService the {@link SessionReplicationService} used to read
     *        and write sessions
     * @param clusterService the cluster service
     * @param clientSessions provides access to client sessions
     * @param threadPools Thread pools from which to run the callbacks
     * @param failedServerSessionKeepAlive The value to compute the maximum
     *        number of milliseconds to allow for clients to reconnect to this
     *        server before their sessions will be removed from the cluster
     */
    EnabledSessionReplicationStrategy(
        SessionReplicationService sessionService,
        ClusterService clusterService,
        ClientSessions clientSessions,
        CommonThreadPools threadPools,
        long failedServerSessionKeepAlive) {
        // Takes the service directly instead of building one on Hazelcast, and takes the
        // keep-alive as given instead of computing it from connectors.
        this.service = sessionService;
        this.clusterService = clusterService;
        this.clientSessions = clientSessions;
        this.backgroundThreadPool = threadPools.getBackgroundThreadPool();
        this.failedServerSessionKeepAlive = failedServerSessionKeepAlive;
    }

    @Override
    public CompletableFuture<Void> createSession(
            ClientInfo clientInfo,
            CompletionStage<?> handshake) {
        return service.add(clientInfo, handshake);
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo newInfo, ClientInfo oldInfo) {
        SessionRecoveryResult result =
            service.assignUpdateAndRecover(newInfo, oldInfo);
        // A missing record must map to empty before getSelections is reached, because
        // SessionMissingResult throws from getSelections.
        if (result.isSessionMissing()) {
            return Optional.empty();
        }
        return Optional.of(result.getSelections());
    }

    @Override
    public ClientInfo getClientInfo(SessionToken sessionToken) {
        return service.getClientInfo(sessionToken);
    }


    @Override
    public void start() {
        LOG.debug("Starting Session Replication");
        // When sessions are closed remove them from replication
        clientSessions.addCloseListener(
            (client, reason) -> {
                final SessionId sessionId = client.getSessionId();
                final SessionToken sessionToken = client.getSessionToken();
                // Recoverable close reasons keep the record for FAILOVER_TIMEOUT so another member
                // can still recover the session. Removing it here at once would lose its state for
                // that recovery.
                if (CloseReasonUtils.isClusteringRecoverable(reason)) {
                    // Delay the removal by FAILOVER_TIMEOUT for sessions that
                    // may be recovered elsewhere in the cluster
                    backgroundThreadPool.schedule(
                        () -> service.remove(sessionId, sessionToken),
                        FAILOVER_TIMEOUT,
                        TimeUnit.MILLISECONDS);
                } else {
                    // Remove explicitly closed or invalidated sessions
                    // immediately
                    service.remove(sessionId, sessionToken);
                }
            });
        // If this is the master and a cluster member leaves, remove that
        // member's sessions from the replication after a delay
        clusterService.addMasterOnlyMembershipListener(new ClusterService.ClusterMembershipListener() {
            // Joins need no action; only departures leave sessions to clean up.
            @Override
            public void onMemberJoin(ClusterMember clusterMember) {
            }

            @Override
            public void onMemberLeave(ClusterMember clusterMember) {
                // The delay covers the longest client reconnect keep-alive plus the failover
                // window. For example, 60000 + 30000 gives 90000 ms, so clients of the departed
                // member can reconnect and recover before its sessions are dropped. The listener
                // is master-only, so only the master schedules this.
                backgroundThreadPool.schedule(
                    () -> service.removeAllSessions(clusterMember),
                    failedServerSessionKeepAlive + FAILOVER_TIMEOUT,
                    TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Does not unregister the listeners or cancel removals already scheduled, so those still run
     * after stop.
     */
    @Override
    public void stop() {
        // no-op
    }

    @Override
    public void updateSessionProperties(
            SessionId sessionId,
            SessionToken sessionToken,
            Map<String, String> sessionProperties) {
        service.updateSessionProperties(
            sessionId,
            sessionToken,
            sessionProperties);
    }

    @Override
    public void onSelection(
            SessionId sessionId,
            SessionToken sessionToken,
            String selectionScope,
            InternalTopicSelector selection,
            TopicSelection.Type selectionType) {
        service.updateSelections(
            sessionId,
            sessionToken,
            selectionScope,
            selection,
            selectionType);
    }

    @Override
    public void onRemoveSelectionFromAllScopes(
            SessionId sessionId,
            SessionToken sessionToken,
            InternalTopicSelector selector) {
        service.removeSelectionFromAllScopes(sessionId, sessionToken, selector);
    }
}
