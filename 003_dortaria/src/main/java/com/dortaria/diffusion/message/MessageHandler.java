package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This object is responsible for providing access to individual fields within
 * an incoming message, and for populating message specific fields in the
 * message to be sent.
 */
@SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:DesignForExtension"})
abstract class MessageHandler {
  /**
   * The smallest message size expected through the pipeline.
   */
  private static final int MINIMUM_MESSAGE_SIZE = 8;

  /**
   * The length of the fragment that is used to store the length of a message
   * on the wire.
   */
  private int theMessageLengthSize;

  /**
   * The constant fixed header size.
   */
  private int theStaticHeaderLength;

  /** The location of the message type in an arbitrary message. */
  private int theMessageTypePosition;

  /** The location of the message encoding in an arbitrary message. */
  private int theMessageEncodingPosition;

  /**
   * Constructor.
   * @param messageLengthSize the message length size for messages sent over TCP
   */
  MessageHandler(int messageLengthSize) {
    // Wire layout: a length field of messageLengthSize bytes, then one type byte, then one
    // encoding byte. For example, with a size of 4 the type is at 4, the encoding at 5, and the
    // static header is 6 bytes.
    theMessageLengthSize = messageLengthSize;
    // The length field is followed by one byte for the type and one for the encoding
    theStaticHeaderLength = messageLengthSize + 2;
    theMessageTypePosition = messageLengthSize;
    theMessageEncodingPosition = messageLengthSize + 1;
  }

  /**
   * Get the length of the message length field.
   * @return the length of the message length field.
   */
  final int getMessageLengthSize() {
    return theMessageLengthSize;
  }

  /**
   * Get the length of the static header section.
   * @return the length of the static header section.
   */
  final int getStaticHeaderLength() {
    return theStaticHeaderLength;
  }

  /**
   * Set the message type for the message in the buffer.
   * @param buffer the buffer to modify
   * @param messageType the message type
   */
  final void setMessageType(ByteBuffer buffer, byte messageType) {
    // This uses an absolute put, so the buffer position is not moved. The buffer must already hold
    // at least the static header.
    buffer.put(theMessageTypePosition, messageType);
  }

  /**
   * Get the message type for the message in the buffer.
   * @param buffer the buffer to access
   * @return the message type
   */
  final byte getMessageType(ByteBuffer buffer) {
    // This is an absolute read from the start of the buffer, not from its current position.
    return buffer.get(theMessageTypePosition);
  }

  /**
   * Set the message encoding for the message in the buffer.
   * @param buffer the buffer to modify
   * @param encoding the message encoding
   */
  final void setMessageEncoding(ByteBuffer buffer, byte encoding) {
    buffer.put(theMessageEncodingPosition, encoding);
  }

  /**
   * Get the message encoding for the message in the buffer.
   * @param buffer the buffer to access
   * @return the message encoding
   */
  final byte getMessageEncoding(ByteBuffer buffer) {
    return buffer.get(theMessageEncodingPosition);
  }

  /**
   * Get the length of the message from the buffer.
   * @param buffer the message buffer.
   * @return the calculated message length.
   */
  abstract int getMessageLength(ByteBuffer buffer);

  /**
   * Get the length of the message from the stream.
   * @param stream the input data stream source.
   * @return the calculated message length.
   * @throws EOFException If the source is exhausted.
   * @throws IOException If unable to read the stream.
   */
  abstract int getMessageLength(DataInputStream stream) throws EOFException, IOException;

  /**
   * Set the length of the message in the message buffer to be sent.
   * @param buffer the buffer to set
   * @param length the length of the message
   * @throws MessageException if the length is too long.
   */
  abstract void setMessageLength(ByteBuffer buffer, int length) throws MessageException;

  /**
   * Gets the minimum maximum message size: no maximum message size may be
   * smaller than the smallest message size expected through the pipeline.
   *
   * @return the minimum maximum message size
   */
  final int getMinimumMaximumMessageSize() {
    return MINIMUM_MESSAGE_SIZE;
  }

  /**
   * Gets the maximum maximum message size that is defined by the header
   * size.
   *
   * @return the maximum message size specified by the encoded header
   */
  abstract int getMaximumMaximumMessageSize();
}
