package com.dortaria.diffusion.clustering.peers;

/**
 * Interface implemented by objects that want to be supplied with a {@link ClusterPeerConnectionManager}
 * instance.
 */
public interface NeedsClusterPeerConnectionManager {

    /**
     * Hands the manager to an object that already exists, instead of passing it through that
     * object's constructor.
     */
    void setClusterPeerConnectionManager(ClusterPeerConnectionManager clusterPeerConnectionManager);
}
