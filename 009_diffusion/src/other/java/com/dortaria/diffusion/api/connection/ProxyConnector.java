package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;

import java.net.Socket;

/**
 * An object which opens a socket connection and returns such a socket
 * after initializing it in some way prior to returning it.
 */

public interface ProxyConnector {


  /**
   * Open a socket to the server specified by the server details.
   * If proxy tunneling is required, then this method may do the tunneling,
   *  before returning the socket.
   * <P>
   * If no socket can be returned by this object, this method should throw a
   *  APIException.
   * </P>
   */

  public Socket doHandshake(ServerDetails serverDetails) throws APIException;
}
