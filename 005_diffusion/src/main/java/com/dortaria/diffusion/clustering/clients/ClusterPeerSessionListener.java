package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;

import java.util.function.Consumer;

/**
 * Listener for inbound cluster peer sessions.
 *
 */
public interface ClusterPeerSessionListener {

  /**
   * Called when an inbound cluster peer connection has been received.
   * @param clusterMember The server from which the connection has been
   * received
   *
   * @return Called when the session has been established
   *
   * @throws IllegalStateException Cluster peer sessions are not accepted
   */
  public Consumer<ClusterPeerSession> onInboundClusterPeerConnection(
      ClusterMember clusterMember) throws IllegalStateException;

  /**
   * Called when a cluster peer session has been closed.
   *
   * @param clusterPeerSession The cluster peer session that has been closed
   * @param cause The cause of the closure
   */
  public void onClusterPeerSessionClosed(
      ClusterPeerSession clusterPeerSession, Throwable cause);
}
