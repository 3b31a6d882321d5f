package com.dortaria.diffusion.api;

/**
 * The available states for clients connecting to a server.
 */
public enum ServerConnectionState
{
  /**
   * Reordering these constants changes their ordinal() values and compareTo order.
   */
  CLOSED,
  CONNECTED,
  REJECTED,
  LOST
}
