package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * The default message buffer unpacker for TCP connections.
 *
 */
public final class TCPMessageBufferUnpacker extends MessageBufferUnpacker {

  private final int theMessageLengthSize;
  private final int theStaticHeaderLength;

  /**
   * Constructor.
   *
   * @param messageParser the message parser.
   * @param handler the message handler.
   */
  public TCPMessageBufferUnpacker(MessageParser messageParser, MessageBufferHandler handler) {
    super(messageParser, handler);

    // Both sizes are read once here; later changes in what MessageUtils returns are not seen by
    // this instance.
    theMessageLengthSize = MessageUtils.getMessageLengthSize();
    theStaticHeaderLength = MessageUtils.getStaticHeaderLength();
  }

  /**
   * Unpack a buffer into messages.
   *
   * @param buffer buffer to unpack.
   *
   * @throws MessageChannelException if a message in the buffer has an
   * invalid size
   */
  @Override
  public void unpack(ByteBuffer buffer) throws MessageChannelException {

    // The buffer comes in readable. It is left ready for more data either by compacting the unread
    // tail to the front or, once fully consumed, by rewinding to position 0.
    while (buffer.hasRemaining()) {

      if (buffer.remaining() < theMessageLengthSize) {
        // Not enough data yet for the message length - compact the buffer ready for more data
        buffer.compact();
        return;
      }

      // The length is read through a slice so it is taken from the start of the current message.
      ByteBuffer slice = buffer.slice();
      int messageSize = MessageUtils.getMessageLength(slice);

      // Check message size is not too small
      if (messageSize < theStaticHeaderLength) {
        throw new MessageChannelException(
            "Message length "
                + messageSize
                + " less than "
                + theStaticHeaderLength
                + " ("
                + Utils.byteBufferToHex(slice, 10)
                + ")",
            MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
      }

      // Check if we have a full message; if not we will need to wait for more data
      if (buffer.remaining() < messageSize) {
        // Check message size is not too big
        if (messageSize > buffer.capacity()) {
          throw new MessageChannelException(
              "Message of size "
                  + messageSize
                  + " received but inbound buffer size is only "
                  + buffer.capacity()
                  + " ("
                  + Utils.byteBufferToHex(slice, 10)
                  + ")",
              MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
        }

        // Not enough data yet for the message - compact the buffer ready for more data
        buffer.compact();
        return;
      }

      // Got the message
      processMessageInBuffer(slice);
      // Step past this message, for example from 0 to 20 and then 40 for two 20-byte messages.
      buffer.position(buffer.position() + messageSize);
    }

    // Empty buffer - prepare it for more data
    buffer.position(0);
  }
}
