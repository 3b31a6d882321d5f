package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;

/**
 * Interface for notifying lifecycle events for a InternalClient to any registered API listeners.
 */
interface LifecycleNotification {
  /**
   * Called when the client connects to the server.
   * @param session The local client
   */
  void notifyConnected(InternalClient session);

  /**
   * Called when the client disconnects from the server.
   * @param session The local client
   */
  void notifyDisconnected(InternalClient session);

  /**
   * Called when the client closed.
   * @param session The local client
   * @param closeReason The close reason
   */
  void notifyClosed(Client session, ClientControl.CloseReason closeReason);
}
