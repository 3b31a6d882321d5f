/*
 * Supplies RMI sockets so that a registry built with this factory listens only on the address
 * resolved from the configured management host, falling back to the local host address if that
 * lookup fails. Client sockets connect as usual, and one shared instance is created lazily on
 * first use.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.logs.Logs;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Controls which IP address the RMI registry will listen on
 */
public class RegistrySocketFactory
    extends RMISocketFactory
    implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Volatile is needed by the double-checked locking in getInstance, so no thread can see a partly
   * constructed instance.
   */
  private static volatile RegistrySocketFactory theInstance = null;  // The single instance
  private InetAddress theHostAddress;                       // The IP address used for listening

  /**
   * Constructor
   */
  private RegistrySocketFactory() {
    try {
      theHostAddress = InetAddress.getByName(ManagementUtils.getRegistryHost());
    }
    catch (Throwable ex) {
      Logs.getLogger().severe("Registry Socket Factory Host Error", ex);
      try {
        // If this lookup also fails, theHostAddress stays null, and the server socket then binds
        // to all local addresses.
        theHostAddress = InetAddress.getLocalHost();
      }
      catch (Throwable ex2) { ; }
    }
  }

  /**
   * Access to the single instance
   *
   * @return RegistrySocketFactory
   */
  public static RegistrySocketFactory getInstance() {
    if (theInstance == null) {
      synchronized (RegistrySocketFactory.class) {
        if (theInstance == null) {
          theInstance = new RegistrySocketFactory();
        }
      }
    }
    return theInstance;
  }

  /*
   * @see java.rmi.server.RMIServerSocketFactory#createServerSocket(int)
   */
  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    // Accepts up to 50 queued connections, bound only to theHostAddress.
    return new ServerSocket(port, 50, theHostAddress);
  }

  /*
   * @see java.rmi.server.RMIClientSocketFactory#createSocket(java.lang.String,
   *      int)
   */
  @Override
  public Socket createSocket(String hostAddress, int port) throws IOException {
    // Client connections ignore theHostAddress and go to whatever host the caller names.
    return new Socket(hostAddress, port);
  }
}
