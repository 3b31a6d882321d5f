/*
 * Keeps one clustered registration per peer server name for a single local session event
 * dispatcher, creating each one through a factory when a peer connection is seen, either in the
 * start list or later. A peer disconnect goes to that server's registration. A failover is offered
 * to registrations of servers other than the target, stopping at the first that accepts it. Close
 * deregisters every registration and empties the map, and removeRegistration drops one by server
 * name. The registrations map is the only shared state, and it is a ConcurrentHashMap unless the
 * test constructor supplies another map.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link ClusteredSessionEventRouter}, maps cluster peers to
 * session event registrations.
 *
 */
@ThreadSafe
final class ClusteredSessionEventRouterImpl implements ClusteredSessionEventRouter {

    /**
     * Keyed by peer server name, so a server has at most one registration however many connections
     * report that name.
     */
    @GuardedBy("Use of ConcurrentHashMap")
    private final Map<String, ClusteredSessionEventRegistration> theRegistrations;
    private final ClusteredSessionEventRegistration.Factory theRegistrationFactory;

    /**
     * Constructor.
     *
     * @param dispatcher the local session event dispatcher
     * @param sessionEventServices for communicating with the cluster peers
     */
    ClusteredSessionEventRouterImpl(SessionEventDispatcher dispatcher,
        ReplicationSessionEventServices sessionEventServices) {
        // The factory lambda's router parameter receives this instance, because
        // registerWithClusterMember passes this to create, so each registration is built with its
        // owning router, the given dispatcher and the services.
        this(
            (serverName, router) -> new ClusteredSessionEventRegistrationImpl(serverName, router, dispatcher, sessionEventServices),
            new ConcurrentHashMap<>());
    }

    /**
     * Constructor.
     *
     * @param registrationFactory the factory for creating registrations
     * @param registrations the map to use for caching registrations
     */
    ClusteredSessionEventRouterImpl(
            ClusteredSessionEventRegistration.Factory registrationFactory,
            Map<String, ClusteredSessionEventRegistration> registrations) {

        // The map is stored as given, so thread safety depends on the caller passing a concurrent
        // map.
        theRegistrationFactory = registrationFactory;
        theRegistrations = registrations;
    }

    @Override
    public void start(List<ControllableClusterPeerConnection> connections) {
        // Registers each connection in list order; an empty list creates no registrations.
        connections.forEach(this::registerWithClusterMember);
    }

    @Override
    public void onPeerConnected(ControllableClusterPeerConnection connection) {
        registerWithClusterMember(connection);
    }

    private void registerWithClusterMember(ControllableClusterPeerConnection connection) {
        String serverName = connection.getPeerClusterMember().getServerName();
        // computeIfAbsent builds a registration only for an unseen server name. A second
        // connection for the same server reuses the stored registration and calls register again
        // with the new connection.
        theRegistrations.computeIfAbsent(
            serverName, sn -> theRegistrationFactory.create(serverName, this))
                .register(connection);
    }

    @Override
    public void onPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause) {
        ClusteredSessionEventRegistration registration =
            theRegistrations.get(connection.getPeerClusterMember().getServerName());

        // A disconnect for a server with no registration is ignored. A found registration is told
        // of the cause but stays in the map.
        if (registration != null) {
            registration.onPeerDisconnected(cause);
        }
    }

    @Override
    public void onSessionFailedOver(String toServer, InternalSessionId sessionId) {
        // Notify any other listeners
        for (Map.Entry<String, ClusteredSessionEventRegistration> entry : theRegistrations.entrySet()) {
            // The target server's own registration is skipped, and the loop stops at the first
            // other registration that returns true. For example, with registrations for A, B and C
            // and toServer B, A and C are asked in the map's iteration order until one accepts.
            if (!entry.getKey().equals(toServer)
                && entry.getValue().onSessionFailedOver(sessionId)) {

                break;
            }
        }
    }

    @Override
    public void removeRegistration(String serverName) {
        theRegistrations.remove(serverName);
    }

    @Override
    public void close() {
        // Every registration is deregistered before the map is cleared, so none is dropped without
        // its deregister call.
        theRegistrations.values().forEach(r -> r.deregister());
        theRegistrations.clear();
    }

    /**
     * @return All current registrations.
     */
    List<ClusteredSessionEventRegistration> getRegistrations() {
        // Returns a copy, so callers can iterate it while registrations are added or removed.
        return new ArrayList<>(theRegistrations.values());
    }
}
