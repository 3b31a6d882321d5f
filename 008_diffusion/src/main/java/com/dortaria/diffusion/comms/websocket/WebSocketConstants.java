package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Constants used in WebSockets.
 */
@SuppressWarnings("HideUtilityClassConstructor")
public final class WebSocketConstants {

  private WebSocketConstants() {
    // do nothing
  }

  public static final FastThreadLocal<MessageDigest> HTTP_SHA1 =
      FastThreadLocal.withInitial(() -> {
        try {
          return MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e) {
          throw new ExceptionInInitializerError(e);
        }
      });

  public static final String WEB_SOCKET_HTTP_RESPONSE_V10 = "HTTP/1.1 101 Switching Protocols";

  public static final byte[] WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES =
      CharsetUtils.stringToASCII(WEB_SOCKET_HTTP_RESPONSE_V10 + "\r\n");

  public static final byte[] UPGRADE_CRLF_BYTES =
      CharsetUtils.stringToASCII("Upgrade: WebSocket\r\n");

  public static final byte[] CONNECTION_CRLF_BYTES =
      CharsetUtils.stringToASCII("Connection: Upgrade\r\n");

  public static final byte[] SEC_WEBSOCKET_VERSION_HEADER_CRLF_BYTES =
      CharsetUtils.stringToASCII("Sec-WebSocket-Version: 13\r\n");

  public static final byte[] SEC_WEBSOCKET_ORIGIN_BYTES =
      CharsetUtils.stringToASCII("Sec-WebSocket-Origin: ");

  public static final String WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";

  public static final byte[] WEBSOCKET_ACCEPT_BYTES =
      CharsetUtils.stringToASCII(WEBSOCKET_ACCEPT + ": ");

  public static final byte[] SEC_WEBSOCKET_KEY_BYTES =
      CharsetUtils.stringToASCII("Sec-WebSocket-Key: ");

  public static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  public static final byte[] WEBSOCKET_GUID_BYTES =
      CharsetUtils.stringToASCII(WEBSOCKET_GUID);

  public static final String REDIRECT_LOCATION = "Location";

  public static final String UPGRADE_HEADER = "upgrade";

  public static final String ORIGIN_HEADER = "origin";

  public static final String UPGRADE_HEADER_VALUE = "WebSocket";

  public static final String SEC_WEBSOCKET_KEY = "sec-websocket-key";

  public static final String SEC_WEBSOCKET_VERSION = "sec-websocket-version";

  public static final String WEBSOCKET_PROTOCOL_HEADER = "sec-websocket-protocol";

  public static final byte PAYLOAD_LENGTH_SIZE8 = 127;

  public static final byte PAYLOAD_LENGTH_SIZE2 = 126;

  public static final byte CLOSE_OPCODE = 0x8;

  public static final byte PING_OPCODE = 0x9;

  public static final byte PONG_OPCODE = 0xa;

  public static final byte CONTINUATION_OPCODE = 0x0;

  public static final byte TEXT_FRAME_OPCODE = 0x1;

  public static final byte BINARY_FRAME_OPCODE = 0x2;

  public static final byte MASK_FLAG = (byte) 0x80;

  public static final byte FIN_FLAG = (byte) 0x80;

  public static final byte BINARY_FRAME_PREFIX = (byte) (MASK_FLAG | BINARY_FRAME_OPCODE);

  /**
   * Determine the frame length for the given payload size, includes the header bits.
   *
   * @param payloadSize The size of the payload
   * @param clientSide true for client-side frames
   * @return The length of the WebSocket frame
   */
  public static int frameLength(int payloadSize, boolean clientSide) {
    // For example, a 200-byte payload from a client gives 200 + 4 + 4 = 208, and 70000 bytes from
    // a server gives 70000 + 10 = 70010.
    int maskSize = clientSide ? 4 : 0;

    if (payloadSize < PAYLOAD_LENGTH_SIZE2) {  // < 126 : one extra byte for the length
      return payloadSize + 2 + maskSize;
    }
    else if (payloadSize < 65536) { // extra two bytes for length
      return payloadSize + 4 + maskSize;
    }
    else { // extra eight bytes for length
      return payloadSize + 10 + maskSize;
    }
  }

  public static final String DISABLE_RANDOM_MASK_PROPERTY = "diffusion.connection.websockets.zeroClientMask";

  private static final boolean DISABLE_RANDOM_MASK =
      ConfigurationUtils.getBooleanSystemProperty(DISABLE_RANDOM_MASK_PROPERTY);

  /**
   * The proposed mask for the next frame, 0 if the system property is set.
   *
   * @return a random 4 byte integer, or zero if {@link #DISABLE_RANDOM_MASK_PROPERTY} is set to true.
   */
  public static int randomMask() {
    // A zero mask still sets the mask flag, but XOR with zero leaves the payload unchanged.
    return DISABLE_RANDOM_MASK ? 0 /*no-op*/ : ThreadLocalRandom.current().nextInt();
  }

  /**
   * Writes the WebSocket frame header to a buffer.
   *
   * @param buffer The buffer to write the header to.
   * @param numBytes The size of the data chunk which will follow the frame
   * header.
   */
  public static void writeFramePrefix(ByteBuffer buffer, int numBytes) {
    // The (byte) cast selects the private flag overload. Without it the int mask overload would
    // run and write a mask key.
    writeFramePrefix(buffer, numBytes, (byte) 0);
  }

  public static void writeFramePrefix(ByteBuffer buffer, int numBytes, int mask) {
    // MASK_FLAG is a byte, so this calls the private overload rather than itself.
    writeFramePrefix(buffer, numBytes, MASK_FLAG);
    buffer.putInt(mask);
  }

  private static void writeFramePrefix(
      ByteBuffer buffer,
      int numBytes,
      byte maskFlag) {

    // 0x82 sets FIN and the binary opcode, so every written message is one unfragmented binary
    // frame.
    buffer.put(BINARY_FRAME_PREFIX); // 10000010

    if (numBytes < PAYLOAD_LENGTH_SIZE2) {  // < 126 : one extra byte for the length
      buffer.put((byte) (maskFlag | (byte) numBytes));
    }
    else if (numBytes < 65536) { // extra two bytes for length
      buffer.put((byte) (maskFlag | PAYLOAD_LENGTH_SIZE2));
      // Values from 32768 to 65535 become negative shorts, but the bytes are the same, and the
      // reader masks with 0xffff.
      buffer.putShort((short) numBytes);
    }
    else { // extra eight bytes for length
      buffer.put((byte) (maskFlag | PAYLOAD_LENGTH_SIZE8));
      // The int is widened to a long, so the top four bytes are always zero.
      buffer.putLong(numBytes);
    }
  }

  /**
   * Mask the given range of the buffer, using absolute offsets.
   *
   * @param payload data buffer
   * @param mask the mask value to apply
   * @param from the offset in the buffer to the first byte of the payload
   * @param to the offset just after the last byte of the payload
   */
  public static void maskRange(ByteBuffer payload, final int mask, final int from, final int to) {
    // Mutable mask so can cycle through each of the 4 bytes
    int m = mask;

    // Each call restarts the mask cycle at `from`, so the range must begin at the first payload
    // byte.
    for (int i = from; i < to; ++i) {
      // Rotate the mask left to get the next byte
      m = Integer.rotateLeft(m, Byte.SIZE);
      // and extract relevant byte to get the current mask byte
      byte maskByte = (byte) (0xffL & m);
      // Rotating first means the first byte uses the mask's high byte, matching putInt's
      // big-endian order. For example, 0x11223344 XORs with 11, 22, 33, 44, then repeats.
      payload.put(i, (byte) (payload.get(i) ^ maskByte));
    }
  }

  /**
   * Reads a WebSocket frame header from the given buffer.
   *
   * @param buffer containing the header
   * @param lengthAndMask frame header byte containing the length and whether the mask is present
   * @return The initial length of the WebSocket message
   * @throws DeserialisationException on format problems
   */
  public static long readMessageLength(ByteBuffer buffer, byte lengthAndMask) throws DeserialisationException {
    // The low 7 bits hold either the length itself (0 to 125) or a marker for 2 or 8 extra length
    // bytes.
    byte lengthLength = (byte) (lengthAndMask & (byte) 0x7F);
    if (lengthLength == PAYLOAD_LENGTH_SIZE2) {
      // For example, 126 followed by 0x01 0x00 gives 256.
      return 0xffff & buffer.getShort();
    }
    else if (lengthLength == PAYLOAD_LENGTH_SIZE8) {
      long result = buffer.getLong();

      // A set top bit gives a negative long, which is rejected before any size check.
      if (result < 0) {
        throw new DeserialisationException("Invalid length");
      }

      return result;
    }

    return lengthLength;
  }

}
