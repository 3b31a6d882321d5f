package com.dortaria.diffusion.api;

/**
 * Represents a connection from a client to the server.
 */
public interface ClientConnection
{
  /**
   * Returns the client ID
   * 
   * @return the client ID
   */
  public String getClientID();

  /**
   * Returns the client type.
   * 
   * @return the client type
   */
  public ClientType getClientType();

  /**
   * Returns true if connected, otherwise false.
   * 
   * @return true if connected
   */
  public boolean isConnected();

  /**
   * Performs a 'ping' of the connection.
   *
   * @return true if the ping succeeded, otherwise false
   */
  public boolean ping();
  
  /**
   * Closes the connection.
   * 
   * @return true if the close succeeded
   */
  public boolean close();
}
