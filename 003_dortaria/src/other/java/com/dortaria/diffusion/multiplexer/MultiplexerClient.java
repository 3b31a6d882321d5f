package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.io.message.MessageChannelFeeder;

/**
 * The multiplexer sends only when isReadyToSend and hasMessages are both true, and rechecks them
 * after sending to decide on another turn. The client ID keys registration and topic sets, so IDs
 * should be unique within a multiplexer.
 */
public interface MultiplexerClient extends MessageChannelFeeder {
  /**
   * Indicates whether the client is ready to send messages.
   * 
   * @return true if ready
   */
  boolean isReadyToSend();

  /**
   * Send messages.
   */
  void sendMessages();

  /**
   * Checks whether there are messages ready to send.
   * 
   * @return true if there are messages ready
   */
  boolean hasMessages();

  /**
   * Set the multiplexer reference for this client.
   * 
   * @param multiplexer
   */
  void setMultiplexer(Multiplexer multiplexer);
  
  /**
   * Get the multiplexer reference for this client.
   * 
   * @return Multiplexer
   */
  Multiplexer getMultiplexer();

  /**
   * Get the multiplexer client ID
   * 
   * @return The client ID
   */
  @Override
  String getClientID();

  /**
   * Requests that a message of the specified priority is queued
   * 
   * @param message
   *          The message
   * @param priority
   *          The priority of the message to queue
   * 
   * @return Whether the message was queued
   */
  boolean queueMessage(Message message, MessagePriority priority);
}
