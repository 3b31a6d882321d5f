package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;

import java.nio.channels.SocketChannel;

/**
 * Establishes connections to a server through a proxy.
 */
@Deprecated
public interface ProxyConnector
{


  /**
   * Performs the negotiations with the Proxy Server in order to obtain a
   * connection to the end server.
   * <P>
   * The {@link SocketChannel} returned is the channel between the client and
   * the end server, tunnelled through the proxy.
   * 
   * @param serverDetails , that defines the actual connection parameter
   * @return the opened connection.
   * 
   * @throws AuthorisationException when authentication validation fails.
   * @throws APIException in cases where no tunnel or implementation specific
   *           exception may result.
   */
  SocketChannel doHandshake(final ServerDetails serverDetails) throws AuthorisationException, APIException;
}
