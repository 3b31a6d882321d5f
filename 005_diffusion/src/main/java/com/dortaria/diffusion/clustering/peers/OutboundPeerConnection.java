/*
 * Maintains the connection this member opens to a remote cluster member, retrying until it
 * succeeds or the connection stops running. start submits the first attempt to the background
 * pool. A failed attempt is logged at debug level and rescheduled after BACKOFF milliseconds. A
 * session the factory later reports as closed goes to the superclass and, if accepted, triggers an
 * immediate new attempt. start, the attempts and the failure handler are synchronized on this
 * instance.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The code responsible for managing a connection to a remote cluster member on which this
 * cluster member is the client.
 *
 */
@ThreadSafe
final class OutboundPeerConnection extends AbstractPeerConnection {
    private static final Logger LOG = I18nLogger.getLogger(OutboundPeerConnection.class);
    /**
     * Delay between retries in milliseconds, read once from a system property, with 1000 as the
     * default; for example, three failed attempts in a row add about three seconds of waiting
     * before the fourth.
     */
    static final long BACKOFF =
        ConfigurationUtils.getLongSystemProperty("diffusion.clustering.connection.attempt.backoff", 1_000);

    private final OutboundClusterPeerSessionFactory sessionFactory;
    private final ScheduledExecutorService backgroundThreadPool;

    OutboundPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        OutboundClusterPeerSessionFactory sessionFactory,
        ScheduledExecutorService backgroundThreadPool,
        ClusterMember member,
        ReplicationSessionPartitionClaimer partitionClaimer,
        ClusterPeerConnectionListener listener
    ) {
        super(disconnectedServiceLocator, member, listener, partitionClaimer);
        this.sessionFactory = sessionFactory;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    void onOutboundConnection(ClusterPeerSession newSession) {
        handleConnection(newSession);
    }

    @Override
    synchronized void start() {
        super.start();
        // The attempt runs on the pool rather than the caller's thread, so start does not wait on
        // the network.
        backgroundThreadPool.submit(this::openOutboundConnection);
    }

    private synchronized void openOutboundConnection() {
        // Checked on each attempt, so scheduled retries stop once the connection is no longer
        // running.
        if (!isRunning()) {
            return;
        }
        ClusterMember member = getMember();
        // The lock covers only starting the connect; the completion handlers may run later on
        // other threads.
        sessionFactory
            .connect(member, this::onOutboundFailure)
            .thenAccept(this::onOutboundConnection)
            .exceptionally(throwable -> {
                LOG.debug("CLUSTER_MEMBER_CONNECTION_FAILURE", member, throwable);
                backgroundThreadPool.schedule(
                    this::openOutboundConnection,
                    BACKOFF,
                    TimeUnit.MILLISECONDS
                );
                return null;
            });
    }

    private synchronized void onOutboundFailure(ClusterPeerSession closedSession) {
        // Invoked by the session factory with the closed session; a fixed
        // SessionEstablishmentException serves as the cause.
        if (handleDisconnection(closedSession, new SessionEstablishmentException("Failed to connect"))) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), "");
            }
            // Reconnects at once rather than after BACKOFF; only attempts that fail afterwards
            // wait for the delay.
            backgroundThreadPool.submit(this::openOutboundConnection);
        }
    }
}
