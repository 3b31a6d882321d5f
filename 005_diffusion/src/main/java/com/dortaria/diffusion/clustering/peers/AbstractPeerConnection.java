package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The connection to a remote member of the cluster. Holds the current
 * session to the member, if any; while there is none, services are obtained
 * from the {@link DisconnectedServiceLocator}, which fails every request.
 * <p>
 * Subclasses establish the session, inbound or outbound, and report it with
 * {@link #handleConnection} and {@link #handleDisconnection}.
 */
@ThreadSafe
abstract class AbstractPeerConnection implements ControllableClusterPeerConnection {

    private final DisconnectedServiceLocator disconnectedServiceLocator;
    private final ClusterMember member;
    private final ClusterPeerConnectionListener listener;
    private final ReplicationSessionPartitionClaimer partitionClaimer;

    @GuardedBy("this")
    private ClusterPeerSession currentSession;

    @GuardedBy("this")
    private boolean running;

    AbstractPeerConnection(
        DisconnectedServiceLocator disconnectedServiceLocator,
        ClusterMember member,
        ClusterPeerConnectionListener listener,
        ReplicationSessionPartitionClaimer partitionClaimer) {
        this.disconnectedServiceLocator = disconnectedServiceLocator;
        this.member = member;
        this.listener = listener;
        this.partitionClaimer = partitionClaimer;
    }

    /**
     * Starts accepting sessions to the member.
     */
    synchronized void start() {
        running = true;
    }

    /**
     * Stops the connection: no further sessions are accepted.
     */
    synchronized void stop() {
        running = false;
    }

    /**
     * @return true between {@link #start()} and {@link #stop()}
     */
    final synchronized boolean isRunning() {
        return running;
    }

    /**
     * @return the member this connection is to
     */
    final ClusterMember getMember() {
        return member;
    }

    /**
     * Makes a newly established session the current one and tells the
     * listener. A session established after the connection has stopped is
     * closed.
     *
     * @param newSession the session
     */
    final void handleConnection(ClusterPeerSession newSession) {
        synchronized (this) {
            if (!running) {
                newSession.close(ClusterPeerSession.CloseReason.SERVER_REMOVED_FROM_CLUSTER);
                return;
            }
            currentSession = newSession;
        }
        listener.onClusterPeerConnected(this);
    }

    /**
     * Handles the loss of a session. If it was the current one, the member's
     * partitions are claimed and the listener is told.
     *
     * @param closedSession the session lost
     * @param cause why
     * @return true if the current session was lost while the connection is
     *         running, so it should be re-established
     */
    final boolean handleDisconnection(ClusterPeerSession closedSession, Throwable cause) {
        final boolean stillRunning;
        synchronized (this) {
            if (closedSession != currentSession) {
                return false;
            }
            currentSession = null;
            stillRunning = running;
        }
        partitionClaimer.tryClaimLostPeersPartitions(closedSession);
        listener.onClusterPeerDisconnected(this, cause);
        return stillRunning;
    }

    @Override
    public final <C, R, S extends SessionDescription> CompletableFuture<R> onRequest(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super S> service,
        S session,
        C command,
        IBytes commandBytes) {

        // The command runs on the member, so it is forwarded in serialised form
        return getServiceLocator()
            .obtainService(ServerServices.FORWARDING_COMMAND_SERVICE)
            .sendCommand(new ForwardedCommandRequest(serviceId, session, commandBytes))
            .thenApply(response -> {
                try {
                    return responseSerialiser.read(new ByteArrayInputStream(response.toByteArrayInternal()));
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
    }

    @Override
    public final ServiceLocator getServiceLocator() {
        final ClusterPeerSession session = getCurrentSession();
        return session == null ? disconnectedServiceLocator : session.getServiceWiring().getServiceLocator();
    }

    @Override
    public final synchronized ClusterPeerSession getCurrentSession() {
        return currentSession;
    }

    @Override
    public final ClusterMember getPeerClusterMember() {
        return member;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + member + "]";
    }
}
