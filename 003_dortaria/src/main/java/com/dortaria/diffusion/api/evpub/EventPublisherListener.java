package com.dortaria.diffusion.api.evpub;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A listener used to manage an {@link EventPublisherConnection}.
 */
public interface EventPublisherListener {

  /**
   * Method through which an EventPublisher is notified of a message
   * received from the server.
   * 
   * @param theClient connection on which the message was received.
   * @param theMessage the message received from the server.
   */
  public void messageFromServer(EventPublisherConnection theClient, TopicMessage theMessage);

  /**
   * Notifies that the server has disconnected.
   */
  public void serverDisconnected(EventPublisherConnection theClient);
}
