package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.ServerConnectionImpl;

/**
 * Implementation of the client handshake procedure.
 */
public abstract class ClientOutboundHandshake extends OutboundHandshakeImpl {

  /** Reference to the connection for which the handshake is carried out. */
  private final ServerConnectionImpl theConnection;

  /** Flag indicating whether this is a reconnect. */
  private final boolean thisIsReconnecting;

  /**
   * Constructor.
   *
   * @param connection
   *          The client connection
   * @param reconnecting
   *          True if this is a reconnect
   */
  public ClientOutboundHandshake(
      ServerConnectionImpl connection,
      boolean reconnecting) {
    // Both values are fixed for the life of the handshake. ClientConnectionHelper.createHandshake
    // builds a new instance for every connect or reconnect.
    theConnection = connection;
    thisIsReconnecting = reconnecting;
  }

  /**
   * Provides access to the client connection.
   *
   * @return The connection
   */
  public final ServerConnectionImpl getConnection() {
    return theConnection;
  }

  /**
   * Determines whether this is a reconnect.
   *
   * @return Boolean
   */
  public final boolean isReconnecting() {
    return thisIsReconnecting;
  }
}
