package com.dortaria.diffusion.clustering.peers;

/**
 * Told when a remote member of the cluster connects or disconnects.
 */
public interface ClusterPeerConnectionListener {

    /**
     * A session to the member has been established.
     *
     * @param connection the connection to the member
     */
    void onClusterPeerConnected(ControllableClusterPeerConnection connection);

    /**
     * The session to the member has been lost.
     *
     * @param connection the connection to the member
     * @param cause why
     */
    void onClusterPeerDisconnected(ControllableClusterPeerConnection connection, Throwable cause);
}
