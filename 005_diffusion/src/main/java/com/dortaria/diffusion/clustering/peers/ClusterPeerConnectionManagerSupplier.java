package com.dortaria.diffusion.clustering.peers;

/**
 * Supplies the {@link ClusterPeerConnectionManager}, which is created after
 * the components that need it.
 */
@FunctionalInterface
public interface ClusterPeerConnectionManagerSupplier {

    /**
     * @return the {@link ClusterPeerConnectionManager}
     */
    ClusterPeerConnectionManager get();
}
