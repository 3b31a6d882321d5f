package com.dortaria.diffusion.api.connection;

/**
 * This class is used to specify the server details for a connection using
 *  TCP connectivity.
 */

public class TCPServerDetails extends ServerDetails {


  /**
   * A constructor which defaults the server host name to localhost and the
   *  port number to zero.
   */

  public TCPServerDetails() {
    // The host is "localhost" and the port 0, both from the ServerDetails field defaults.
    super(TransportProtocol.TCP);
    return;
  }


  /**
   * A constructor which specifies the server host name and port number
   *  explicitly.
   */

  public TCPServerDetails(String serverHostName, int serverPort) {
    this(TransportProtocol.TCP, serverHostName, serverPort);
    return;
  }

  /**
   * A constructor which must be called by subclasses of this class.
   * The address and server port are set in this constructor so that they do
   *  not need to be set individually.
   */

  TCPServerDetails(
    TransportProtocol protocol,
    String serverHostName,
    int serverPort) {

    super(protocol);

    // setHost and setPort are final, so calling them from a constructor cannot reach a subclass
    // override.
    setHost(serverHostName);
    setPort(serverPort);
    return;
  }


  /**
   * Set the host name or IP address of the server, excluding any port
   *  number information. A null host is ignored.
   */

  public final void setHost(String host) {
    setHostInternal(host);
    return;
  }




  /**
   * Set the port number to which to connect.
   */

  public final void setPort(int port) {
    setPortInternal(port);
    return;
  }




  /**
   * Test to see whether this is a secure connection using SSL.
   */

  @Override
  public boolean isSecureConnection() {
    // TCPSSLServerDetails overrides this to return true.
    return false;
  }



  /**
   * Return a representation of this object.
   */

  @Override
  public final String toString() {
    return getProtocol() + " - " + getHost() + ":" + getPort();
  }

}
