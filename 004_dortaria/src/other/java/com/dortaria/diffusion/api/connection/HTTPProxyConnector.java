package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.dortaria.diffusion.proxy.NullChallengeHandler;
import com.dortaria.diffusion.proxy.ProxyAuthenticationException;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Implementation of ProxyConnector that performs a HTTP proxy tunnel
 * client-side.
 */
public class HTTPProxyConnector implements ProxyConnector
{

  /**
   * The proxy host. Must be set before a handshake is performed.
   */
  private String theHost = null;


  /**
   * The proxy port. Must be non-negative before a handshake is performed.
   */
  private int thePort = -1;


  /**
   * The connection timeout (in ms) for the Proxy connection process on top of
   * the timeout set for the end serverDetails.
   */
  private int theConnectionTimeout = 2000;


  /**
   * Creates a default instance of the HTTPProxyConnector where the host is not
   * set, the port is -1 and the default connection timeout is set.
   */
  public HTTPProxyConnector()
  {
    // The host stays null and the port stays -1, so doHandshake throws IllegalStateException until
    // both setHost and setPort have been called with usable values.
    this(null, -1);
  }


  /**
   * Creates an instance of the HTTPProxyConnector with the provided host and
   * port.
   *
   * @param host , the host name to set.
   * @param port , the port number to use for this host.
   *
   */
  public HTTPProxyConnector(final String host, final int port)
  {
    theHost = host;
    thePort = port;
  }


  /**
   * Returns the hostname of the Proxy Server to which this connection details
   * relates.
   *
   * @return host name of the proxy.
   */
  public final String getHost()
  {
    return theHost;
  }


  /**
   * Specifies the hostname of the Proxy server to use when constructing the
   * connection.
   *
   * @param host The hostname. If this value is {@code null}, the handshake
   *          will fail.
   */
  public final void setHost(final String host)
  {
    theHost = host;
  }


  /**
   * Returns the port identifying the port number of the Proxy Server to which
   * this connection details relates.
   *
   * @return port number of the proxy.
   */
  public final int getPort()
  {
    return thePort;
  }


  /**
   * Specifies the port used by the Proxy server.
   * <p>
   * If this value is negative, the handshake will fail.
   *
   * @param port the port number.
   */
  public void setPort(final int port)
  {
    this.thePort = port;
  }


  /**
   * Returns the time out value in milliseconds representing the connection
   * timeout for the connection process to the Proxy server.
   * <p>
   * Default is 2000 milliseconds, or 2 seconds.
   *
   * @return the timeout of the Proxy connection.
   */
  public final int getConnectionTimeout()
  {
    return theConnectionTimeout;
  }


  /**
   * Specifies a connection timeout value for the connection process to the
   * Proxy server.
   * <p>
   * Default is 2000 milliseconds, 2 seconds.
   * <p>
   * Values that are not positive are ignored.
   *
   * @param connectionTimeout The time out value in milliseconds representing
   *          the connection timeout for any connection attempt to this Proxy
   *          connection.
   */
  public final void setConnectionTimeout(final int connectionTimeout)
  {
    // Zero and negative values are dropped without any error. The timeout keeps its previous
    // value, which is 2000 ms unless it was changed.
    if (connectionTimeout > 0)
    {
      theConnectionTimeout = connectionTimeout;
    }
  }


  @Override
  public SocketChannel doHandshake(final ServerDetails serverDetails) throws APIException
  {

    // Both precondition checks throw the unchecked IllegalStateException, not APIException, so
    // they bypass callers that only catch APIException.
    if (theHost == null)
    {
      throw new IllegalStateException("Invalid Proxy Port Specified");
    }
    // Port 0 passes this check. Only negative ports are rejected.
    if (thePort < 0)
    {
      throw new IllegalStateException("Invalid Proxy Port Specified");
    }

    // The proxy timeout limits only the proxy negotiation. The buffer sizes come from the end
    // server's details, so the tunnelled channel uses them.
    final HTTPProxyNegotiator negotiator =
        new HTTPProxyNegotiator(theHost, thePort, NullChallengeHandler.INSTANCE, theConnectionTimeout,
            serverDetails.getOutputBufferSize(), serverDetails.getInputBufferSize());

    try
    {
      // The CONNECT request names the end server's host and port. The returned channel is the
      // tunnel to that server, not a channel to the proxy itself.
      return negotiator.sendConnectRequest(serverDetails.getHost(), serverDetails.getPort());
    }
    catch (ProxyAuthenticationException ex)
    {
      // Proxy authentication failures become AuthorisationException, so callers can tell them
      // apart from I/O failures, which become plain APIException.
      throw new AuthorisationException("HTTP Proxy Tunnel Handshake Failed", ex);
    }
    catch (IOException ex)
    {
      throw new APIException("HTTP Proxy Tunnel Handshake Failed", ex);
    }
  }

}
