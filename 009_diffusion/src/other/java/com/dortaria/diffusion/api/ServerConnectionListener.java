package com.dortaria.diffusion.api;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * The interface used to receive connection events and topic messages from a server.
 */
public interface ServerConnectionListener
{
  /**
   * Called when successfully connected to the server.
   *
   * @param client the client connection to the server
   *
   * @throws APIException on any error
   */
  void serverConnected(ServerConnection client)
  throws APIException;
  
  /**
   * Called when a message is successfully received from the server.
   *
   * @param client the client connection to the server
   * @param message the received message
   *
   * @throws APIException on any error
   */
  void messageFromServer(ServerConnection client, TopicMessage message)
  throws APIException;
  
  /**
   * Called when disconnected from the server.
   *
   * @param client the client
   *
   * @throws APIException on any error
   */
  void serverDisconnected(ServerConnection client)
  throws APIException;
}
