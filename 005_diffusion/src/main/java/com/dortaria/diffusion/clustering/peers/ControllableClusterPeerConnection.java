package com.dortaria.diffusion.clustering.peers;

/**
 * A connection to a remote member of the cluster, whose session comes and
 * goes as the member connects and disconnects. Its
 * {@link ClusterPeerConnectionListener listeners} are told of both.
 */
public interface ControllableClusterPeerConnection extends ClusterPeerConnection {
}
