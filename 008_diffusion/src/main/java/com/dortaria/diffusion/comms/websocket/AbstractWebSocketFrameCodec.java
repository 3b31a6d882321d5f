package com.dortaria.diffusion.comms.websocket;

import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.maskRange;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.randomMask;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.writeFramePrefix;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.Message;

import java.nio.ByteBuffer;

@SuppressWarnings("HiddenField")
public abstract class AbstractWebSocketFrameCodec<R, M extends Message, T extends Exception>
    extends AbstractWebSocketFrameDecoder<R, T> {

  /**
   * Constructor.
   *
   * @param delegate the deserialiser to use to read the websocket stream
   * @param maximumMessageSize the maximum allowed message size from a Diffusion perspective
   * @param client if true, acts as a client, otherwise a server
   */
  public AbstractWebSocketFrameCodec(
      Delegate<R, T> delegate,
      int maximumMessageSize,
      boolean client) {

    super(delegate, maximumMessageSize, client);
  }

  /**
   * Implementations must write exactly messageSize bytes for the message, because the frame header
   * written before the call already declares that length.
   */
  protected abstract void writeMessage(
      ByteBuffer outputBuffer,
      M message,
      ConnectionInfo clientConnectionInfo);

  /**
   * Write a websocket frame to the supplied {@link ByteBuffer} for the given {@link Message} serialised as per the
   * supplied {@link ConnectionInfo}.
   * <p>
   * If a client implementation, we will write a 4-byte mask for the payload.
   *
   * @param connectionInfo the {@link ConnectionInfo} to use for serialisation
   * @param message the {@link Message} to serialise
   * @param messageSize the serialised size of the message (in bytes)
   * @param outputBuffer the {@link ByteBuffer} to write the bytes to
   */
  public final void writeFrame(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer outputBuffer) {
    // Clients mask every frame they send and servers mask none; the decoder applies the same split
    // in the other direction.
    if (isClient()) {
      writeFrameClient(connectionInfo, message, messageSize, outputBuffer);
    }
    else {
      writeFrameServer(connectionInfo, message, messageSize, outputBuffer);
    }
  }

  /**
   * Callback for serialising frames.
   *
   * @param connectionInfo the {@link ConnectionInfo} to use for serialisation
   * @param message the {@link Message} to serialise
   * @param messageSize the serialised size of the message (in bytes)
   * @param outputBuffer the {@link ByteBuffer} to write the bytes to
   */
  @FunctionalInterface
  private interface WriteFrameDelegate<M> {

    void write(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer outputBuffer);

  }

  private void writeFrameServer(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer outputBuffer) {
    writeFramePrefix(outputBuffer, messageSize);
    writeMessage(outputBuffer, message, connectionInfo);
  }

  private void writeFrameClient(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer outputBuffer) {
    // randomMask() can return 0 when the random mask is disabled. The frame is still flagged as
    // masked with an all-zero key, and XOR with zero leaves the bytes unchanged.
    int mask = randomMask();
    writeFramePrefix(outputBuffer, messageSize, mask);
    writeMessageWithMask(outputBuffer, message, connectionInfo, mask);
  }

  /**
   * We call {@link #writeMessage(ByteBuffer, Message, ConnectionInfo)} first, then apply the mask bytes.
   *
   * @param outputBuffer the buffer to write the message to
   * @param message the message to write
   * @param connectionInfo context
   * @param mask the mask to apply
   */
  void writeMessageWithMask(ByteBuffer outputBuffer, M message, ConnectionInfo connectionInfo, int mask) {
    // The start and end positions bracket exactly the bytes writeMessage adds, so the 4-byte mask
    // key just before them is never masked.
    int startOffset = outputBuffer.position();
    writeMessage(outputBuffer, message, connectionInfo);
    int endOffset = outputBuffer.position();
    // Masking has to follow serialisation because writeMessage writes plain bytes; maskRange uses
    // absolute offsets and does not move the position.
    maskRange(outputBuffer, mask, startOffset, endOffset);
  }
}
