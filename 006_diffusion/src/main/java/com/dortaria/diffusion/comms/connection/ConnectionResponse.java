package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Class encapsulating the response returned to a connecting client. This is
 * returned as a result of a successful connect. It can indicate either success
 * or failure, in which case the processing of the connection is aborted.
 */
@Immutable
public final class ConnectionResponse {

  /** Response code converter. */
  private static final EncodedEnum.Converter<Byte, ResponseCode> CONVERTER =
    EncodedEnum.Converter.forClass(ResponseCode.class);

  /**
   * Protocol version UTF-8 bytes.
   */
  private static final byte[] PROTOCOL_VERSION_UTF8_BYTES =
    UTF8Utils.stringToBytesUTF8(
        Integer.toString(ConnectionProtocol.PROTOCOL_VERSION));

  /**
   * Shared instance for rejection.
   */
  public static final ConnectionResponse RESPONSE_REJECTED =
    new ConnectionResponse(ResponseCode.REJECTED);

  /**
   * Shared instance for failure.
   */
  public static final ConnectionResponse RESPONSE_ERROR =
    new ConnectionResponse(ResponseCode.ERROR);

  /**
   * Factory method to create an OK response.
   *
   * @param sessionId
   *          SessionId assigned
   * @return A connection response with {@link ResponseCode#OK}
   */
  public static ConnectionResponse okResponse(String sessionId) {
    return new ConnectionResponse(ResponseCode.OK, sessionId);
  }

  /**
   * Factory method to create a reconnected response.
   *
   * @param sessionId
   *          SessionId reconnected
   * @return A connection response with {@link ResponseCode#RECONNECTED}
   */
  public static ConnectionResponse reconnectedResponse(String sessionId) {
    return new ConnectionResponse(ResponseCode.RECONNECTED, sessionId);
  }

  /**
   * Factory method to create connection response instance from bytes.
   *
   * @param responseCode bytes
   * @param sessionId Id of the session
   * @param protocolVersion diffusion protocol version being used
   * @return connection response
   * @throws ConnectionException if response code is not recognised
   */
  public static ConnectionResponse fromWire(
      byte responseCode,
      String sessionId,
      byte protocolVersion)
      throws ConnectionException {
    final ResponseCode code;
    try {
      // An IllegalArgumentException from the converter is rethrown as ConnectionException naming
      // the byte.
      code = CONVERTER.get(responseCode);
    } catch (IllegalArgumentException e) {
      throw new ConnectionException(
          "Unknown response code " + responseCode,
          e);
    }
    // The session id is kept only for success codes, so a failure response never carries one. The
    // version bytes are its decimal text: 4 gives "4", and -1 gives "-1".
    return new ConnectionResponse(
        code,
        code.isSuccess() ? sessionId : null,
        protocolVersion,
        UTF8Utils.stringToBytesUTF8(Integer.toString(protocolVersion)));
  }

  /** Result code. */
  private final ResponseCode code;

  /** the Id of the session. */
  private final String sessionId;

  /** protocol version being used. */
  private final byte protocolVersion;

  /** UTF-8 bytes for protocol version value. */
  private final byte[] protocolVersionUTF8Bytes;

  /**
   * Constructor.
   *
   * @param code
   *          Result code
   */
  private ConnectionResponse(ResponseCode code) {
    this(code, null);
  }

  /**
   * Constructor.
   *
   * @param code
   *          Result code
   * @param sessionId
   *          The session id
   */
  private ConnectionResponse(ResponseCode code, String sessionId) {
    // Responses built locally always report PROTOCOL_VERSION and share one cached byte array. Only
    // fromWire carries the peer's version.
    this(code, sessionId, ConnectionProtocol.PROTOCOL_VERSION_BYTE,
        PROTOCOL_VERSION_UTF8_BYTES);
  }

  /**
   * Constructor.
   *
   * @param code                    Result code
   * @param sessionId               The session id
   * @param protocolVersion         Protocol version
   * @param protocolVersionUTF8Bytes Protocol version UTF-8 bytes
   */
  private ConnectionResponse(
    ResponseCode code,
    String sessionId,
    byte protocolVersion,
    byte[] protocolVersionUTF8Bytes
  ) {
    this.code = code;
    this.sessionId = sessionId;
    this.protocolVersion = protocolVersion;
    this.protocolVersionUTF8Bytes = protocolVersionUTF8Bytes;
  }

  /**
   * Retrieves the session ID assigned by the server.
   *
   * @return The session ID
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Determines the result code of the connection response.
   * @return The result code
   */
  public ResponseCode getCode() {
    return code;
  }

  /**
   * Gets the protocol version being used.
   *
   * @return protocol version
   */
  public byte getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Put the UTF-8 string version of the protocol version value to the
   * given buffer.
   *
   * @param buffer the buffer to put the bytes in
   */
  public void putProtocolVersionUTF8Bytes(ByteBuffer buffer) {
    // Writes the decimal text, e.g. the single byte '4' for version 4. It throws
    // BufferOverflowException if the buffer lacks room.
    buffer.put(protocolVersionUTF8Bytes);
  }

  @Override
  public String toString() {
    return code.toString();
  }
}
