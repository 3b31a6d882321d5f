package com.dortaria.diffusion.comms.buffer;

import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.message.MessageImpl;

/**
 * Interface to receive unpacked messages
 */
public interface MessageBufferHandler {

  /**
   * Handles a message unpacked from a buffer.
   *
   * @param result from unpacker
   * @throws MessageChannelException revealing close if consumer cancels
   */
  void handleBufferMessage(MessageImpl result) throws MessageChannelException;

}
