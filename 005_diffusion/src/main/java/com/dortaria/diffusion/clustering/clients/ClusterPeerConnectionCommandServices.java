package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;

/**
 * The command services offered to the sessions of other members of the
 * cluster.
 */
public interface ClusterPeerConnectionCommandServices {

    /**
     * @return the handler that passes the service messages of a cluster peer
     *         session to these services
     */
    ServiceMessageHandler<ClusterPeerSession> getAdapter();
}
