package com.dortaria.diffusion.comms.websocket;

import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.BINARY_FRAME_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.CLOSE_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.CONTINUATION_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.MASK_FLAG;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.PING_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.PONG_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.TEXT_FRAME_OPCODE;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.frameLength;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.maskRange;
import static com.dortaria.diffusion.comms.websocket.WebSocketConstants.readMessageLength;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract decoder for WebSocket frame reading.
 *
 */
public abstract class AbstractWebSocketFrameDecoder<R, T extends Exception> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractWebSocketFrameCodec.class);

  public static final String REQUIRE_WEBSOCKET_MASK_PROPERTY = "diffusion.connection.websockets.requireMask";

  /**
   * This is read once when the class loads. Without it a server accepts unmasked client frames.
   */
  private static final boolean REQUIRE_WEBSOCKET_MASK =
      ConfigurationUtils.getBooleanSystemProperty(REQUIRE_WEBSOCKET_MASK_PROPERTY);

  public static final String FRAGMENT_WEIGHT_PROPERTY = "diffusion.ws.fragmentweight";

  /**
   * This is read once when the class loads, with a default weight of 50 per fragment.
   */
  private static final int FRAGMENT_WEIGHT =
      ConfigurationUtils.getIntegerSystemProperty(FRAGMENT_WEIGHT_PROPERTY, 50);

  private final Delegate<R, T> delegate;

  private final int maximumMessageSize;

  private final boolean isClient;

  /**
   * Constructor.
   *
   * @param delegate the deserialiser to use to read the websocket stream
   * @param maximumMessageSize the maximum allowed message size from a Diffusion perspective
   * @param isClient if true, acts as a client, otherwise a server
   */
  protected AbstractWebSocketFrameDecoder(
      Delegate<R, T> delegate,
      int maximumMessageSize,
      boolean isClient) {

    this.delegate = delegate;
    this.maximumMessageSize = maximumMessageSize;
    this.isClient = isClient;
  }

  /**
   * Discarded message.
   *
   * @return the result of a discarded message.
   */
  protected abstract R discarded();

  /**
   * No more data.
   *
   * @return the result of insufficient data.
   */
  protected abstract R insufficientData();

  /**
   * @return true if this codec is for a client connection.
   */
  protected final boolean isClient() {
    return isClient;
  }

  /**
   * Calls the delegate with the required information.
   *
   * @param payload window over the message input bytes.
   * @param overhead the length of the message overhead.
   * @return the deserialised message and its consumption of bytes from the input.
   * @throws T if a problem occurred
   */
  protected R callDelegate(ByteBuffer payload, int overhead) throws T {
    return delegate.apply(payload, overhead);
  }

  /**
   * Read a frame from the provided {@link ByteBuffer}.
   * <p>
   * If there are insufficient bytes in the buffer, we will compact the buffer and return
   * {@link #insufficientData()}.
   *
   * @param inputBuffer the input bytes
   * @param onCloseFrame callback for a close frame.
   * @return an object representing either a parsed message, an insufficient data, a disconnect message or something
   *         else representing the outcome of decoding the frame.
   * @throws DeserialisationException if we failed to deserialize
   * @throws T if a problem occurred
   */
  public final R readFrame(ByteBuffer inputBuffer, IntFunction<R> onCloseFrame)
      throws DeserialisationException, T {

    // Every path that returns insufficientData rewinds to this position, so a partly read frame is
    // parsed again from its header next time.
    int start = inputBuffer.position();

    try {
      final WebSocketFrameData frame = parseFrame(inputBuffer);

      if (frame == null) {
        // Insufficient data
        inputBuffer.position(start);
        // Compacting keeps the unread bytes and leaves the buffer ready for more input to be
        // appended.
        inputBuffer.compact();
        return insufficientData();
      }

      // A continuation opcode is rejected here, so a fragmented message can only begin with a text
      // or binary frame.
      frame.checkInitialOpcode();

      if (!frame.isFin()) {
        // The payload is not unmasked here. If the remaining fragments are missing, the whole
        // sequence is parsed again from the start, and unmasking now would unmask it twice.
        return handleFragment(frame, inputBuffer, onCloseFrame);
      }

      // Unmasking happens in place in the input buffer before any payload byte is read.
      frame.maskPayload(inputBuffer);

      int oldLimit = inputBuffer.limit();
      int nextFrame = frame.nextFrame();

      // Prepare to call the delegate with a window into the ByteBuffer that holds just the message bytes.
      inputBuffer.limit(nextFrame);

      // parseFrame leaves the position at the payload start, and the limit now ends at this frame,
      // so control handlers cannot read into the next frame.
      R controlResult = handleControlFrame(frame.opcode(), inputBuffer, onCloseFrame);
      if (controlResult != null) {
        // Return to full buffer for header data
        inputBuffer.limit(oldLimit).position(nextFrame);
        return controlResult;
      }

      // The overhead is the header length, for example 2 bytes for an unmasked payload under 126
      // bytes.
      return callDelegate(inputBuffer, nextFrame, oldLimit, inputBuffer.position() - start);
    } catch (BufferUnderflowException exception) {
      inputBuffer.position(start);
      inputBuffer.compact();
      return insufficientData();
    }
  }

  /**
   * Results are compared by identity, so insufficientData() and discarded() must return the same
   * instance on every call.
   */
  private R callDelegate(ByteBuffer input, int nextFrame, int outerLimit, int overhead) throws T {
    R result = callDelegate(input, overhead);

    // The delegate could not use the frame: skip it if more data follows, otherwise clear the buffer.
    if (result == insufficientData()) {
      // More frames follow, so skip this one and let the caller continue with the next.
      if (nextFrame < outerLimit) {
        input.limit(outerLimit).position(nextFrame);
        return discarded();
      }
      // This was the last frame in the buffer, so all input is dropped and the buffer is emptied
      // ready for new data.
      input.clear();
      return insufficientData();
    }

    input.limit(outerLimit).position(nextFrame);

    return result;
  }

  /**
   * Returns null for data frames, which tells callers to pass the payload to the delegate.
   */
  private R handleControlFrame(byte opcode, ByteBuffer payloadData, IntFunction<R> onCloseFrame) {
    switch (opcode) {
      case CLOSE_OPCODE:
        // The close status is read from the payload's first two bytes.
        return onCloseFrame.apply(readResponseCode(payloadData));

      case PING_OPCODE:
        LOG.trace("Ignoring PING frame");
        return discarded();

      case PONG_OPCODE:
        LOG.trace("Ignoring PONG frame");
        return discarded();

      default:
        return null;
    }
  }

  /**
   * Headers are parsed without unmasking until the final fragment arrives. Any shortage throws
   * BufferUnderflowException, which readFrame turns into a rewind and compact.
   */
  private R handleFragment(
      WebSocketFrameData first,
      ByteBuffer inputBuffer,
      IntFunction<R> onCloseFrame) throws DeserialisationException, T {

    List<WebSocketFrameData> frames = new ArrayList<>();
    int combinedLength = first.length();
    frames.add(first);
    inputBuffer.position(first.nextFrame()); // for repeated invocations of parseFrame()
    int fragments = 1;

    // Control frames may sit between fragments. They are collected here and acted on only once the
    // message is complete.
    while (inputBuffer.hasRemaining()) {
      WebSocketFrameData frame = parseFrame(inputBuffer);
      if (frame == null) {
        throw new BufferUnderflowException();
      }

      frames.add(frame);
      inputBuffer.position(frame.nextFrame());

      byte opcode = frame.opcode();
      switch (opcode) {
        case CONTINUATION_OPCODE:
          combinedLength += frame.length();
          ++fragments;
          if (combinedLength > maximumMessageSize) {
            // to fail fast
            throw MaxMessageSizeException.logWithoutStackTrace("Received fragmented WebSocket data of "
                + combinedLength + " bytes exceeding the configured maximum message size of "
                + this.maximumMessageSize + " bytes");
          }

          // Only complain about the number of fragments once there are more than 3 and
          // their weight exceeds the maximum message size.
          if (fragments > 3
              && FRAGMENT_WEIGHT * fragments > this.maximumMessageSize) {

            // With the default weight of 50 and a maximum size of 1000, 21 fragments give 1050 >
            // 1000 and are rejected. Three or fewer fragments are never rejected.
            throw new DeserialisationException("Processed fragments exceed allowed complexity: "
                + combinedLength + " bytes split into " + frames.size() + " fragments");
          }

          if (frame.isFin()) {
            return handleCompleteFragmentList(frames, inputBuffer, onCloseFrame);
          }

          break;
        case TEXT_FRAME_OPCODE:
        case BINARY_FRAME_OPCODE:
          throw new DeserialisationException("A frame of opcode "
              + Integer.toHexString(opcode)
              + " has interleaved a fragmented frame message.");
        default:
          // Any opcode other than a continuation or control frame inside a fragmented message is
          // treated as corrupt input.
          if (!isControl(opcode)) {
            throw new DeserialisationException("A frame of opcode "
                + Integer.toHexString(opcode)
                + " has interleaved a fragmented frame message.");
          }
      }
    }

    // The buffer ended before a final fragment arrived.
    throw new BufferUnderflowException();
  }

  private R handleCompleteFragmentList(
      List<WebSocketFrameData> frames,
      ByteBuffer inputBuffer,
      IntFunction<R> onCloseFrame) throws DeserialisationException, T {

    // The payloads are joined in place from index 0. The write position trails the read position
    // because each fragment is preceded by at least a 2-byte header.
    ByteBuffer combinedPayload = inputBuffer.duplicate();
    combinedPayload.position(0);

    ByteBuffer framePayload = inputBuffer.duplicate();

    for (WebSocketFrameData frame : frames) {
      // The limit and position select only this fragment's payload, using the absolute offsets
      // recorded when parsing.
      framePayload.limit(frame.nextFrame()).position(frame.payloadStart());

      // Must unmask before reading the payload
      frame.maskPayload(framePayload);

      R controlResult = handleControlFrame(frame.opcode(), framePayload, onCloseFrame);

      // A close frame, or any result other than discarded, ends processing before the message
      // reaches the delegate.
      if (controlResult == null) {
        // Just content, not a control frame
        combinedPayload.put(framePayload);
      } else if (controlResult == discarded()) {
        // Nothing to do. PING or PONG or unused controlFrame
      } else {
        // Close frame or some special result
        return controlResult;
      }
    }

    // Call delegate to deserialise message
    combinedPayload.flip();

    // After the loop, the limit is the end of the last frame in the sequence.
    int nextFrame = framePayload.limit();

    // Overhead is all consumed bytes that are not payload. For example, two unmasked fragments of
    // 10 bytes give 24 - 20 = 4.
    return callDelegate(combinedPayload, nextFrame, inputBuffer.limit(), nextFrame - combinedPayload.limit());
  }

  private static boolean isControl(int opCode) {
    switch (opCode) {
      case CLOSE_OPCODE: // fall through
      case PING_OPCODE:
      case PONG_OPCODE:
        return true;
      default:
        return false;
    }
  }

  @Immutable
  private static final class WebSocketFrameData {

    private final byte frameByte;

    private final int length;

    private final byte opcode;

    private final int mask;

    private final int payloadStart;

    WebSocketFrameData(byte frameByte, int length, byte opcode, int mask, int payloadStart) {
      this.frameByte = frameByte;
      this.length = length;
      this.opcode = opcode;
      this.mask = mask;
      this.payloadStart = payloadStart;
    }

    int length() {
      return length;
    }

    byte opcode() {
      return opcode;
    }

    int payloadStart() {
      return payloadStart;
    }

    /**
     * This is the absolute offset of the byte just after this frame's payload.
     */
    int nextFrame() {
      return payloadStart + length;
    }

    /**
     * MASK_FLAG has the same bit value 0x80 as the FIN bit in the first header byte.
     */
    boolean isFin() {
      return (frameByte & MASK_FLAG) != 0;
    }

    void checkInitialOpcode() throws DeserialisationException {
      switch (opcode) {
        case TEXT_FRAME_OPCODE:
        case BINARY_FRAME_OPCODE:
        case CLOSE_OPCODE:
        case PING_OPCODE:
        case PONG_OPCODE:
          break;
        default:
          throw new DeserialisationException("A websocket frame [" + Integer.toHexString(frameByte) + "||"
              + frameByte + "] with unknown opcode " + Integer.toHexString(opcode)
              + " was received, likely data corruption");
      }
    }

    void maskPayload(ByteBuffer payloadData) {
      if (mask != 0) {
        maskRange(payloadData, mask, payloadStart, payloadStart + length);
      }
    }
  }

  private WebSocketFrameData parseFrame(ByteBuffer inputBuffer) throws DeserialisationException {
    // Relative gets throw BufferUnderflowException when the header is incomplete, and readFrame
    // catches it.
    final byte frameByte = inputBuffer.get();
    final byte lengthAndMask = inputBuffer.get();
    // The size check happens before waiting for the payload, so an oversized frame fails without
    // being buffered.
    final int length = enforceMaximumMessageSize(readMessageLength(inputBuffer, lengthAndMask));

    final byte opcode = (byte) (frameByte & (byte) 0xf);

    // The mask key is consumed before the remaining check, so the check counts payload bytes only.
    final int mask = readMask(inputBuffer, lengthAndMask);
    if (inputBuffer.remaining() < length) {
      // Insufficient data
      return null;
    }

    // The payload start is the current position, just past the header and any mask key.
    return new WebSocketFrameData(frameByte, length, opcode, mask, inputBuffer.position());
  }

  private static int readResponseCode(ByteBuffer payloadData) {
    if (payloadData.remaining() >= 2) {
      // The status is unsigned, so the mask turns a negative short into 0 to 65535.
      return 0xffff & payloadData.getShort();
    }

    // 1005 is the WebSocket status meaning no status code was present.
    return 1005;
  }

  private int enforceMaximumMessageSize(long length) throws MaxMessageSizeException {
    // Only a length above the maximum is rejected, as for fragmented messages.
    if (length > maximumMessageSize) {
      // Note we intentionally do not have a stacktrace here, as this is data controlled by the remote end.
      throw MaxMessageSizeException.logWithoutStackTrace("Received WebSocket data frame of "
          + length + " bytes exceeding the configured maximum message size of "
          + maximumMessageSize + " bytes");
    }

    // The cast cannot overflow because the length is already at most an int maximum.
    return (int) length;
  }

  /**
   * Callback for reading input.
   *
   * @param <R> the return type
   */
  @FunctionalInterface
  public interface Delegate<R, T extends Exception> {

    R apply(ByteBuffer input, int overhead) throws T;

  }

  /**
   * A returned 0 means no mask, and maskPayload then skips the payload. Clients reject masked
   * frames, and servers accept unmasked ones unless the mask is required.
   */
  private int readMask(ByteBuffer inputBuffer, byte lengthAndMask) throws DeserialisationException {
    if (isClient) {
      if (hasMask(lengthAndMask)) {
        throw new DeserialisationException("Received masked message from server");
      }
    } else {
      if (hasMask(lengthAndMask)) {
        return inputBuffer.getInt();
      } else if (REQUIRE_WEBSOCKET_MASK) {
        throw new DeserialisationException("Received unmasked message from client");
      }
    }

    return 0;
  }

  /**
   * See RFC 6455 section 5.2.
   *
   * @param lengthAndMaskFlag the byte containing the bit indicating whether the mask is present
   * @return true if the mask flag is set
   */
  private static boolean hasMask(byte lengthAndMaskFlag) {
    // (byte) ~0x7F is 0x80, the mask bit of the second header byte.
    return (lengthAndMaskFlag & (byte) ~0x7F) != 0;
  }

  public final int wsFrameLength(int payloadSize) {
    return frameLength(payloadSize, isClient);
  }

}
