/*
 * Keeps one connection per other cluster member, keyed by UUID, and creates it when the cluster
 * service reports a join or when an inbound session from that member arrives. On a leave, the
 * connection is stopped and removed. Comparing UUIDs decides which side opens the session, so both
 * members of a pair agree without exchanging anything: the member whose UUID sorts lower builds an
 * outbound connection, and the other builds an inbound one that waits for sessions. Each
 * connection reports session changes back to this manager, which passes them on to registered
 * listeners. Lookups and handler routing read the same shared map, and stop leaves the entries in
 * it.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionListener;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactory;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.replication.ClusterService.ClusterMembershipListener;
import com.dortaria.diffusion.replication.partitions.ReplicationSessionPartitionClaimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.picocontainer.Startable;

/**
 * Holds a connection to each member of the cluster, as members join and
 * leave.
 * <p>
 * Of each pair of members, the one whose UUID sorts first opens the session
 * (an {@link OutboundPeerConnection}) and the other accepts it (an
 * {@link InboundPeerConnection}). This member's own services are invoked
 * through a {@link LocalPeerConnection}.
 */
@ThreadSafe
public final class ClusterPeerConnectionManagerImpl implements
    ClusterPeerConnectionManager,
    ClusterPeerSessionListener,
    ClusterMembershipListener,
    ClusterPeerConnectionListener,
    Startable {

    private final ClusterMember localMember;
    private final LocalPeerConnection localConnection;
    private final OutboundClusterPeerSessionFactory sessionFactory;
    private final ScheduledExecutorService backgroundThreadPool;
    private final ReplicationSessionPartitionClaimer partitionClaimer;
    private final ClusterHandlerRoutingRegistry routingRegistry;
    private final ClusterService clusterService;
    private final DisconnectedServiceLocator disconnectedServiceLocator = new DisconnectedServiceLocator();

    /**
     * Holds only the other members, so a lookup for this member goes to localConnection instead.
     * computeIfAbsent on this map means concurrent join and inbound-session callbacks create at
     * most one connection per member.
     */
    private final ConcurrentMap<String, AbstractPeerConnection> connections = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so a listener can be added while a connect or disconnect notification is
     * iterating the list.
     */
    private final List<ClusterPeerConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Constructor.
     *
     * @param localMember this member
     * @param commandServices the services offered to peers, of which those
     *        that run without a peer session serve the local connection
     * @param sessionFactory opens sessions to members
     * @param backgroundThreadPool runs and retries the connection attempts
     * @param partitionClaimer claims the partitions of a lost member
     * @param routingRegistry the members that have handlers for services
     * @param clusterService tells of members joining and leaving
     */
    public ClusterPeerConnectionManagerImpl(
        ClusterMember localMember,
        BasicClusterPeerConnectionCommandServices commandServices,
        OutboundClusterPeerSessionFactory sessionFactory,
        ScheduledExecutorService backgroundThreadPool,
        ReplicationSessionPartitionClaimer partitionClaimer,
        ClusterHandlerRoutingRegistry routingRegistry,
        ClusterService clusterService) {
        this.localMember = localMember;
        // The local connection is built from the common registry of the command services, because
        // it runs services without any peer session.
        this.localConnection = new LocalPeerConnection(localMember, commandServices.getCommonRegistry());
        this.sessionFactory = sessionFactory;
        this.backgroundThreadPool = backgroundThreadPool;
        this.partitionClaimer = partitionClaimer;
        this.routingRegistry = routingRegistry;
        this.clusterService = clusterService;
    }

    @Override
    public void start() {
        // Called back at once for the members already in the cluster
        clusterService.addMembershipListener(this);
    }

    @Override
    public void stop() {
        // Each connection stops accepting sessions, but its entry stays in the map.
        connections.values().forEach(AbstractPeerConnection::stop);
    }

    @Override
    public ClusterPeerConnection getConnection(String uuid) {
        return localMember.getUuid().equals(uuid) ? localConnection : connections.get(uuid);
    }

    @Override
    public ClusterPeerConnection getLocalConnection() {
        return localConnection;
    }

    @Override
    public Collection<ClusterPeerConnection> getConnections() {
        // Sized for the peers plus the local connection, which always comes first in the result.
        final List<ClusterPeerConnection> result = new ArrayList<>(connections.size() + 1);
        result.add(localConnection);
        result.addAll(connections.values());
        return result;
    }

    @Override
    public Collection<ClusterPeerConnection> getPeerConnections() {
        // Returns a copy, so joins and leaves after the call do not change the returned
        // collection.
        return Collections.unmodifiableCollection(new ArrayList<>(connections.values()));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithPathScopeHandler(ServiceDefinition<?, ?> service, String path) {
        // The registry may name members whose session is currently down, and pickConnected drops
        // those.
        return pickConnected(routingRegistry.getPeersWithRegisteredPathScopeHandler(service, path));
    }

    @Override
    public ClusterPeerConnection pickPeerConnectionWithGlobalScopeHandler(ServiceDefinition<?, ?> service) {
        return pickConnected(routingRegistry.getPeersWithRegisteredGlobalScopeHandler(service));
    }

    @Override
    public void addClusterPeerConnectionListener(ClusterPeerConnectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onMemberJoin(ClusterMember joiner) {
        if (!localMember.getUuid().equals(joiner.getUuid())) {
            // computeIfAbsent keeps a connection already created by an earlier inbound session
            // from the same member. The join reported for this member itself is ignored.
            connections.computeIfAbsent(joiner.getUuid(), uuid -> startConnection(joiner));
        }
    }

    @Override
    public void onMemberLeave(ClusterMember leaver) {
        // Removing the entry first hides the member from lookups and picks while its session is
        // torn down. A leave for an unknown member does nothing.
        final AbstractPeerConnection connection = connections.remove(leaver.getUuid());
        if (connection == null) {
            return;
        }
        // Stopping first means handleDisconnection sees the connection as not running, and any
        // session that arrives later is closed by handleConnection.
        connection.stop();
        final ClusterPeerSession session = connection.getCurrentSession();
        if (session != null) {
            // handleDisconnection claims the lost member's partitions and tells the listeners, and
            // this happens before the session itself is closed.
            connection.handleDisconnection(session, new IllegalStateException(leaver + " left the cluster"));
            session.close(ClusterPeerSession.CloseReason.CONNECTION_LOST);
        }
    }

    @Override
    public Consumer<ClusterPeerSession> onInboundClusterPeerConnection(ClusterMember clusterMember) {
        // For example, with local UUID "a" and peer "b", "a" sorts first, so this member opens the
        // sessions and an inbound one from "b" breaks the rule.
        if (opensSessionTo(clusterMember)) {
            throw new IllegalStateException(
                "Sessions to " + clusterMember + " are opened by " + localMember + ", not accepted");
        }
        final AbstractPeerConnection connection =
            connections.computeIfAbsent(clusterMember.getUuid(), uuid -> startConnection(clusterMember));
        // The cast holds because opensSessionTo is false for this member, so startConnection
        // builds an InboundPeerConnection whether the entry is new or already existed.
        return ((InboundPeerConnection) connection)::onInboundConnection;
    }

    @Override
    public void onClusterPeerSessionClosed(ClusterPeerSession clusterPeerSession, Throwable cause) {
        // The session is matched by the member that established it. A session from a member no
        // longer in the map, or one on an outbound connection, is ignored here.
        final AbstractPeerConnection connection =
            connections.get(clusterPeerSession.getEstablishingClusterMember().getUuid());
        if (connection instanceof InboundPeerConnection) {
            ((InboundPeerConnection) connection).onInboundDisconnection(clusterPeerSession, cause);
        }
    }

    @Override
    public void onClusterPeerConnected(ControllableClusterPeerConnection connection) {
        listeners.forEach(listener -> listener.onClusterPeerConnected(connection));
    }

    @Override
    public void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
        listeners.forEach(listener -> listener.onClusterPeerDisconnected(connection, cause));
    }

    /**
     * @return true if this member opens the session to the member, false if
     *         it accepts the session from it
     */
    private boolean opensSessionTo(ClusterMember member) {
        // Lexicographic String comparison, so the two members of a pair always reach opposite
        // answers for each other.
        return localMember.getUuid().compareTo(member.getUuid()) < 0;
    }

    private AbstractPeerConnection startConnection(ClusterMember member) {
        final AbstractPeerConnection connection = opensSessionTo(member) ?
            new OutboundPeerConnection(
                disconnectedServiceLocator,
                sessionFactory,
                backgroundThreadPool,
                member,
                partitionClaimer,
                this) :
            new InboundPeerConnection(disconnectedServiceLocator, member, partitionClaimer, this);
        // The connection is started before it enters the map, so an inbound session handed to it
        // at once is not closed by handleConnection.
        connection.start();
        return connection;
    }

    /**
     * @return a connected peer among the members named, chosen at random, or
     *         null if there is none
     */
    private ClusterPeerConnection pickConnected(Set<String> uuids) {
        // A null set means the registry knows of no member with the handler.
        if (uuids == null) {
            return null;
        }
        final List<ClusterPeerConnection> candidates = new ArrayList<>();
        for (String uuid : uuids) {
            final AbstractPeerConnection connection = connections.get(uuid);
            // Only peers with a current session count, so a request is never routed to the
            // disconnected locator, which would fail it.
            if (connection != null && connection.getCurrentSession() != null) {
                candidates.add(connection);
            }
        }
        // A random pick spreads requests across the members that have the handler. For example,
        // with three candidates, nextInt(3) picks index 0, 1 or 2.
        return candidates.isEmpty() ?
            null :
            candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + localMember + "]";
    }
}
