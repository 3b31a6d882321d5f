package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.connection.ConnectionException;

/**
 * Outbound specialisation of {@link ConnectionController}.
 */
public interface OutboundConnectionController extends ConnectionController {

  /**
   * Establish an outbound connection.
   *
   * @throws ConnectionException if the connection was not established
   */
  void connect()
      throws ConnectionException;
}
