package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The message that carries a notification that the server has aborted the connection; the receiver must not reconnect. It has no headers and no
 * data: its type alone carries its meaning, so a single locked
 * {@link #INSTANCE} serves every sender.
 */
public final class AbortNotificationMessage extends ControlMessage implements InternalMessage, Message {

  /**
   * The shared, locked instance.
   */
  public static final AbortNotificationMessage INSTANCE = new AbortNotificationMessage();

  /**
   * The size of the DPT header: a four byte length, the type and the encoding.
   */
  private static final int DPT_HEADER_LENGTH = 6;

  static {
    INSTANCE.lock();
  }

  /**
   * Constructor.
   */
  public AbortNotificationMessage() {
    super(MessageTypes.ABORT);
  }

  @Override
  public boolean isAbortNotification() {
    return true;
  }

  @Override
  public int reportedSize() {
    return DPT_HEADER_LENGTH;
  }

  @Override
  public int bodySize() {
    return 0;
  }

  @Override
  public int size(ConnectionInfo connectionInfo) {
    return 0;
  }

  @Override
  public void lock() {
    setLocked(true);
  }

  @Override
  public String describeMessage(boolean full) {
    return toString(full);
  }

  @Override
  public void writeWithDPTHeader(ByteBuffer destination, ConnectionInfo connectionInfo) {
    destination.putInt(DPT_HEADER_LENGTH);
    destination.put(getMessageType());
    destination.put(MessageEncoding.NO_ENCODING.toEncodingByte());
  }

  @Override
  public void write(ByteBuffer destination, ConnectionInfo connectionInfo) {
    destination.put(getMessageType());
  }

  @Override
  public void write(OutputStream stream, ConnectionInfo connectionInfo) {
    // No headers and no data
  }

  @Override
  public void writeWithPollingHeader(OutputStream stream, ConnectionInfo connectionInfo) throws IOException {
    // As ServiceMessage: 12 and later write the (empty) body's length before the message type
    if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
      InternalMessageImpl.writeIntBigEndian(stream, 0);
      stream.write(getMessageType());
    } else {
      stream.write(getMessageType());
      InternalMessageImpl.writeIntBigEndian(stream, 0);
    }
  }
}
