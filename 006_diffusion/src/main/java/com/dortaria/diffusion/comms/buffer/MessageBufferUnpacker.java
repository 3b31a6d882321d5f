package com.dortaria.diffusion.comms.buffer;

import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.MessageImpl;

import java.nio.ByteBuffer;

/**
 * Unpacks messages from buffered data and passes them to a handler.
 */
public abstract class MessageBufferUnpacker {

  private final MessageBufferHandler theHandler;
  private final MessageParser theMessageParser;

  /**
   * Constructor.
   */
  public MessageBufferUnpacker(
      MessageParser messageParser,
      MessageBufferHandler handler) {
    theMessageParser = messageParser;
    theHandler = handler;
  }

  /**
   * @param bufferedData data to be read
   * @throws MessageChannelException revealing close if consumer cancels
   */
  public abstract void unpack(ByteBuffer bufferedData)
      throws MessageChannelException;

  /**
   * Parses a message from the buffer and passes it to the handler.
   *
   * @param bufferedData data to be read
   * @throws MessageChannelException revealing close if consumer cancels
   */
  protected final void processMessageInBuffer(
      ByteBuffer bufferedData)
      throws MessageChannelException {
    // The parser's result is cast to MessageImpl. A parser that returns any other type fails here
    // with ClassCastException before the handler is called.
    theHandler.handleBufferMessage(
        (MessageImpl) theMessageParser.parseMessage(bufferedData));
  }

}
