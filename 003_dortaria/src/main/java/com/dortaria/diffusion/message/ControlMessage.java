package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Superclass of messages that carry only headers and no data, such as ping,
 * close and fetch messages.
 *
 * This class is NOT synchronised.
 */
public abstract class ControlMessage extends MessageImpl {

  /**
   * Constructs a new control message of the specified type.
   * @param messageType the type of the message to construct
   */
  protected ControlMessage(byte messageType) {
    super(messageType);
  }

  /**
   * Constructs a control message from a byte buffer.
   * @param messageType the type of the message to construct
   * @param buffer the byte buffer holding the message, positioned at its start
   * @throws MessageException if unable to unpack the headers
   */
  protected ControlMessage(byte messageType, ByteBuffer buffer)
      throws MessageException {
    super(messageType, buffer, null);
  }

  /**
   * Sets the compulsory fixed message headers for this message.
   * @param headers the fixed message headers
   * @throws IllegalArgumentException if no headers supplied
   */
  @Override
  protected void setFixedHeaders(String... headers) {
    try {
      super.setFixedHeaders(headers);
    } catch (MessageException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  @Override
  public boolean isControlMessage() {
    return true;
  }

  /**
   * A control message is its headers alone.
   * @return the size of the message in bytes, including the static header
   */
  @Override
  public int size() {
    return getHeaderLength();
  }

  @Override
  int capacity() {
    return getHeaderLength();
  }

  /**
   * Builds the static header followed by the headers, separated by field
   * delimiters and ended by a record delimiter, and locks the message.
   */
  @Override
  public ByteBuffer getBufferForWriting(ConnectionCapabilities connectionCapabilities)
      throws MessageException {
    int length = getHeaderLength();
    ByteBuffer buffer = ByteBuffer.allocate(length);
    MessageUtils.setMessageLength(buffer, length);
    MessageUtils.setMessageType(buffer, getMessageType());
    MessageUtils.setMessageEncoding(buffer, ByteEncoding.NO_ENCODING);
    buffer.position(MessageUtils.getStaticHeaderLength());
    if (hasHeaders()) {
      boolean delimiter = false;
      for (String header : getAllHeaders()) {
        if (delimiter) {
          buffer.put(FIELD_DELIMITER);
        } else {
          delimiter = true;
        }
        buffer.put(header.getBytes(StandardCharsets.UTF_8));
      }
      buffer.put(RECORD_DELIMITER);
    }
    buffer.flip();
    setLocked(true);
    return buffer.asReadOnlyBuffer();
  }

  @Override
  public String toString(boolean isLoggingMessageData) {
    StringBuilder string = new StringBuilder(getClass().getSimpleName());
    string.append(" type=").append(getMessageType()).append(' ');
    headersToString(string, isLoggingMessageData);
    return string.toString();
  }
}
