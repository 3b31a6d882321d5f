package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.peers.ControllableClusterPeerConnection;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * The registration of a local cluster aware listener with one peer server,
 * through which the peer sends the events of its sessions.
 */
interface ClusteredSessionEventRegistration {

    /**
     * Register the listener with the peer over a connection.
     *
     * @param connection the connection to the peer
     */
    void register(ControllableClusterPeerConnection connection);

    /**
     * Called when the connection to the peer has been lost.
     *
     * @param cause the reason, may be null
     */
    void onPeerDisconnected(Throwable cause);

    /**
     * Called when a session has failed over from the peer to another server.
     *
     * @param sessionId the session
     * @return true if the session was one that this registration reported
     */
    boolean onSessionFailedOver(InternalSessionId sessionId);

    /**
     * Deregister the listener from the peer.
     */
    void deregister();

    /**
     * Deliver events received from the peer to the local listener.
     *
     * @param events the events
     */
    void onEvents(SessionPropertiesEventBatch events);

    /**
     * Creates the registration with a server.
     */
    interface Factory {
        /**
         * @param serverName the name of the peer server
         * @param router the router that keeps the registration
         * @return the registration
         */
        ClusteredSessionEventRegistration create(String serverName, ClusteredSessionEventRouter router);
    }
}
