package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.Deserialised;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.Message;

import java.nio.ByteBuffer;

/**
 * Reads and writes Diffusion messages as WebSocket frames.
 * <p>
 * The payload of each data frame read is passed to a deserialiser. The result of
 * {@link #readFrame(ByteBuffer, java.util.function.IntFunction)} is the deserialised value, or a
 * {@link DeserialisationResult} constant other than {@link DeserialisationResult#SUCCESS}.
 */
public final class WebSocketFrameCodec
    extends AbstractWebSocketFrameCodec<Object, Message, DeserialisationException> {

  /**
   * Constructor.
   *
   * @param deserialiser the deserialiser of the payload of each frame
   * @param maximumMessageSize the maximum allowed message size from a Diffusion perspective
   * @param client if true, acts as a client, otherwise a server
   */
  public WebSocketFrameCodec(
      ByteBufferDeserialiser<?> deserialiser,
      int maximumMessageSize,
      boolean client) {

    super((payload, overhead) -> result(deserialiser.read(payload)), maximumMessageSize, client);
  }

  /**
   * The constants returned are the ones {@link #discarded()} and {@link #insufficientData()}
   * return, as the decoder compares results by identity.
   */
  private static Object result(Deserialised<?> deserialised) throws DeserialisationException {
    switch (deserialised.getResult()) {
      case SUCCESS:
        return deserialised.getValue();
      case DISCARDED:
        return DeserialisationResult.DISCARDED;
      case INSUFFICIENT_DATA:
        return DeserialisationResult.INSUFFICIENT_DATA;
      default:
        return DeserialisationResult.UNRECOGNISED;
    }
  }

  @Override
  protected Object discarded() {
    return DeserialisationResult.DISCARDED;
  }

  @Override
  protected Object insufficientData() {
    return DeserialisationResult.INSUFFICIENT_DATA;
  }

  @Override
  protected void writeMessage(
      ByteBuffer outputBuffer,
      Message message,
      ConnectionInfo connectionInfo) {

    message.write(outputBuffer, connectionInfo);
  }
}
