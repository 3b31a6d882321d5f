package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Collection;

/**
 * Holds the connections to the members of the cluster.
 */
public interface ClusterPeerConnectionManager {

    /**
     * @param uuid the id of a member
     * @return the connection to the member, or null if it is not known
     */
    ClusterPeerConnection getConnection(String uuid);

    /**
     * @return the connection that invokes services of this member
     */
    ClusterPeerConnection getLocalConnection();

    /**
     * @return the connections to every member, this member included
     */
    Collection<ClusterPeerConnection> getConnections();

    /**
     * @return the connections to the other members
     */
    Collection<ClusterPeerConnection> getPeerConnections();

    /**
     * Picks a member with a handler registered for a service on a path.
     *
     * @param service the service
     * @param path the path
     * @return the connection to the member, or null if none has a handler
     */
    ClusterPeerConnection pickPeerConnectionWithPathScopeHandler(ServiceDefinition<?, ?> service, String path);

    /**
     * Picks a member with a handler registered for a service.
     *
     * @param service the service
     * @return the connection to the member, or null if none has a handler
     */
    ClusterPeerConnection pickPeerConnectionWithGlobalScopeHandler(ServiceDefinition<?, ?> service);

    /**
     * @param listener told when remote members connect and disconnect
     */
    void addClusterPeerConnectionListener(ClusterPeerConnectionListener listener);
}
