package com.dortaria.diffusion.api.connection;

/**
 * This enumeration contains the transport protocols used for connection to
 *   the server.
 */

public enum TransportProtocol {
  /**
   * Each ServerDetails subclass passes one of these to its superclass constructor.
   */
  TCP, TCP_SSL, HTTP, WS
}
