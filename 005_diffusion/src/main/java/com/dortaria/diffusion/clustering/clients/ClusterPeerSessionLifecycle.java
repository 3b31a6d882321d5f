package com.dortaria.diffusion.clustering.clients;

/**
 * The state of a cluster peer session.
 *
 */
interface ClusterPeerSessionLifecycle {

  /**
   * @param session The closed session
   * @param reason The close reason
   * @return Whether this call closed the session
   */
  public boolean close(ClusterPeerSession session, ClusterPeerSession.CloseReason reason);

  /**
   * @return Whether opening the session was successful
   */
  public boolean open();

  /**
   * @return Whether the session is connected
   */
  public boolean isConnected();
}
