/*
 * Tracks the connection that a remote cluster member opened to this member. The superclass holds
 * the session state, service locator and partition claimer; this class only forwards accepted and
 * closed sessions to it. Disconnections the superclass acts on are logged as warnings. The stack
 * trace is left out when the cause counts as an acceptable close.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;
import com.dortaria.diffusion.utils.Exceptions;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The code responsible for managing a connection from a remote cluster member on which this
 * cluster member is the server.
 *
 */
@ThreadSafe
final class InboundPeerConnection extends AbstractPeerConnection {
    private static final Logger LOG = I18nLogger.getLogger(InboundPeerConnection.class);

    InboundPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        ClusterMember member,
        ReplicationSessionPartitionClaimer partitionClaimer,
        ClusterPeerConnectionListener listener
    ) {
        super(disconnectedServiceLocator, member, listener, partitionClaimer);
    }

    void onInboundConnection(ClusterPeerSession newSession) {
        handleConnection(newSession);
    }

    void onInboundDisconnection(ClusterPeerSession closedSession, Throwable cause) {
        // When handleDisconnection returns false, nothing is logged for this closed session.
        if (handleDisconnection(closedSession, cause)) {
            if (LOG.isWarnEnabled()) {
                String acceptableClose = Exceptions.acceptableCloseDescription(cause);
                // A non-null description marks an acceptable close, so only its text is logged and
                // the cause's stack trace is omitted.
                if (acceptableClose != null) {
                    LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), ": " + acceptableClose);
                }
                else {
                    LOG.warn("CLUSTER_MEMBER_DISCONNECTION_EVENT", getMember(), "", cause);
                }
            }
        }
    }
}
