package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.ServerPingMessage;

import java.nio.ByteBuffer;

/**
 * A server sent ping message containing information about the queue
 * size on the server
 */
public final class ServerPingMessageImpl extends PingMessageImpl implements
    ServerPingMessage {

  /**
   * The queue size.
   */
  private final int theQueueSize;

  /**
   * Constructor.
   * 
   * @param theByteBuf
   * @throws ParseMessageException
   */
  public ServerPingMessageImpl(ByteBuffer theByteBuf)
      throws ParseMessageException {
    // Two fixed headers are expected. Header 1 carries the queue size as decimal text.
    super(theByteBuf, 2);

    try {
      theQueueSize = Integer.parseInt(this.getFixedHeader(1));
    } catch (NumberFormatException e) {
      // A non-numeric queue size is reported as a parse failure rather than a
      // NumberFormatException.
      throw new ParseMessageException("Invalid Ping QueueSize Header", e);
    }
  }

  /**
   * Constructor
   * 
   * @param value
   * @param inQueueSize
   */
  public ServerPingMessageImpl(long value, int inQueueSize) {
    // The size is stored as decimal text, so the parsing constructor reads back the same value.
    super(value, Integer.toString(inQueueSize));
    theQueueSize = inQueueSize;
  }

  @Override
  public byte getMessageType() {
    return 24;
  }

  @Override
  public int getQueueSize() {
    return theQueueSize;
  }

}
