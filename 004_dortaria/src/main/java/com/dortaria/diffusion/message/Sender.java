package com.dortaria.diffusion.message;

/**
 * Interface for sending messages
 */
public interface Sender {

  /**
   * Send a message
   * 
   * @param message the message to send
   */
  public void send(final Message message);
}
