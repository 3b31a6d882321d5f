package com.dortaria.diffusion.api.connection;

/**
 * Enumerates the different transport protocols for an outgoing connection
 * made by a client.
 *
 * @see ConnectionDetails#getServerDetails()
 * @see ServerDetails#getProtocol()
 */
public enum TransportProtocol
{
  /**
   * Represents the TCP protocol.
   *
   * @deprecated TCP is deprecated.
   */
  @Deprecated
  TCP,
  
  /**
   * Represents the TCP protocol using SSL.
   *
   * @deprecated TCP over SSL is deprecated.
   */
  @Deprecated
  TCP_SSL,
  
  /**
   * Represents the HTTP protocol.
   *
   * @deprecated HTTP is deprecated.
   */
  @Deprecated
  HTTP,
  
  /** Represents a WebSocket connection. */
  WS,
  
  /**
   * Represents the User Datagram Protocol (UDP).
   *
   * @deprecated UDP is deprecated.
   */
  @Deprecated
  UDP
}
