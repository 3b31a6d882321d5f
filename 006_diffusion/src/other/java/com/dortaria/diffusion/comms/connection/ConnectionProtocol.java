package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.nio.ByteBuffer;

/**
 * Contains message formatting information for connections.
 */
public final class ConnectionProtocol {

  /** Diffusion protocol byte. */
  public static final byte PROTOCOL_BYTE = (byte) '#';

  /**
   * Diffusion protocol version.
   */
  public static final byte PROTOCOL_VERSION = 4;

  /**
   * Puts the Diffusion protocol header byte and version byte into the buffer.
   *
   * @param buffer buffer in
   */
  public static void putProtocolHeader(ByteBuffer buffer) {
    buffer.put(PROTOCOL_BYTE);
    buffer.put(PROTOCOL_VERSION);
  }

  /**
   * Formats a connection response into a buffer.
   *
   * @param response response details
   * @return formatted bytes of the response
   * @throws ConnectionException
   *           Exception thrown for any issue with the format of the response
   */
  public static ByteBuffer formatConnectionResponse(
      ConnectionResponse response) throws ConnectionException {

    try {
      // The buffer is fixed at 1024 bytes. A session id that does not fit throws, and the error is
      // rethrown as ConnectionException. The layout is protocol byte, version, code, length-size,
      // session id (omitted when null), then a zero byte.
      final ByteBuffer buffer = ByteBuffer.allocate(1024);
      buffer.put(PROTOCOL_BYTE);
      buffer.put(response.getProtocolVersion());

      final byte responseCode = response.getCode().getValue();

      buffer.put(responseCode);
      buffer.put((byte) MessageUtils.getMessageLengthSize());

      final String sessionId = response.getSessionId();

      if (sessionId != null) {
        CustomUtf8Encoder.encodeString(sessionId, buffer);
      }

      buffer.put((byte) 0);

      // After the flip the buffer reads from 0 to the end of what was written.
      buffer.flip();

      return buffer;
    } catch (Exception e) {
      throw new ConnectionException("Unable to format connection response", e);
    }
  }

}
