package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;

/**
 * Contract for controllers for server connections.
 */
public interface ConnectionController {

  /**
   * Reports whether the connection is established.
   *
   * @return whether the connection is established
   */
  boolean isConnected();

  /**
   * Write a message to the connection.
   *
   * @param message message to write
   *
   * @throws APIException if the message could not be written
   */
  void writeMessage(Message message)
      throws APIException;

  /**
   * Closes the connection.
   *
   * @param requestServerClose whether to request a close from the server
   */
  void close(boolean requestServerClose);
}
