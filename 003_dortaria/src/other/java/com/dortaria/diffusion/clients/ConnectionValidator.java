package com.dortaria.diffusion.clients;

import java.net.InetSocketAddress;

/**
 * Interface for validation checks applied to the connection as it is being
 * established.
 */
public interface ConnectionValidator {

  /**
   * Can this connection be allowed to proceed?
   *
   * @param protocol
   *          communications protocol.
   * @param socketAddress
   *          remote address and port.
   * @return true if allowed
   */
  boolean isConnectionAllowed(String protocol, InetSocketAddress socketAddress);

}
