package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

/**
 * Routes the session events of a cluster aware listener from the cluster
 * peers: it keeps a {@link ClusteredSessionEventRegistration} of the
 * listener with each peer server.
 */
interface ClusteredSessionEventRouter {

    /**
     * Register the listener with the peers already connected.
     *
     * @param connections the connections to the peers
     */
    void start(List<ControllableClusterPeerConnection> connections);

    /**
     * Register the listener with a newly connected peer.
     *
     * @param connection the connection to the peer
     */
    void onPeerConnected(ControllableClusterPeerConnection connection);

    /**
     * Notify the registration with a peer that the peer has disconnected.
     *
     * @param connection the connection to the peer
     * @param cause the reason, may be null
     */
    void onPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause);

    /**
     * Notify the registrations with the servers other than the one a session
     * has failed over to, until one of them handles it.
     *
     * @param toServer the name of the server the session has moved to
     * @param sessionId the session
     */
    void onSessionFailedOver(String toServer, InternalSessionId sessionId);

    /**
     * Forget the registration with a server.
     *
     * @param serverName the name of the server
     */
    void removeRegistration(String serverName);

    /**
     * Deregister the listener from all the peers.
     */
    void close();

    /**
     * Creates the router of a listener.
     */
    interface Factory {
        /**
         * @param dispatcher the local dispatcher of the listener
         * @return the router
         */
        ClusteredSessionEventRouter create(SessionEventDispatcher dispatcher);
    }
}
