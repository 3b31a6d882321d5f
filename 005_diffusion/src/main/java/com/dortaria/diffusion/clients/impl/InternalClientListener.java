package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.InternalClient;

/**
 * Listener interface for internal events on the {@link InternalClient}.
 *
 */
interface InternalClientListener {

  /**
   * Called when the client is closing.
   *
   * @param client the client
   */
  void onClosing(InternalClient client);

  /**
   * Called when the client has closed.
   *
   * @param client the client
   */
  void onClosed(InternalClient client);

}
