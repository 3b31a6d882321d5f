package com.dortaria.diffusion.api.connection;

/**
 * This class holds details of where to connect to establish a TCP session
 *  over a secure socket layer.
 */

public final class TCPSSLServerDetails extends TCPServerDetails {


  /**
   * A constructor which defaults the server host name to localhost and the
   *  port number to zero.
   */

  public TCPSSLServerDetails() {
    // The null host is ignored, so the host stays "localhost". The port is 0.
    super(TransportProtocol.TCP_SSL, null, 0);
    return;
  }


  /**
   * A constructor which specifies the server host name and port number
   *  explicitly.
   */

  public TCPSSLServerDetails(String serverHostName, int serverPort) {
    super(TransportProtocol.TCP_SSL, serverHostName, serverPort);
    return;
  }


  /**
   * Test to see whether this is a secure connection using SSL.
   *
   */

  @Override
  public boolean isSecureConnection() {
    // Always true, unlike TCPServerDetails, whose isSecureConnection returns false.
    return true;
  }
}
