/*
 * Builds and sends the HTTP POST that opens or resumes a long-polling session for a Java client,
 * then reads the reply. The connect and reconnect methods assert protocol 8 or later and a Java
 * client type, then pass a formatter to sendRequest. sendRequest writes the request line, the
 * fixed headers, the formatter's headers, keep-alive and Origin into one buffer, with no body.
 * Protocol 4 reconnection is refused. processResponse reads past the response headers,
 * deserialises the connection response, checks its code and returns a result that carries no
 * network channel.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionResult;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketConstants;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * HTTP-Polling client outbound handshake implementation.
 *
 */
public final class PollingClientOutboundHandshake extends AbstractHTTPOutboundHandshake {
  /**
   * Factory for creating instances.
   */
  public static final OutboundHandshakeFactory FACTORY = new OutboundHandshakeFactory() {
    // Each call builds a new handshake from the server details' host, port and path.
    @Override
    public OutboundHandshake create(InternalServerDetails serverDetails) {
      return new PollingClientOutboundHandshake(
          serverDetails.getHost(),
          serverDetails.getPort(),
          serverDetails.getPath());
    }
  };

  /**
   * Formatter for connection request parameters.
   *
   * @param <T> specific connection request type
   */
  private interface RequestFormatter<T> {
    /**
     * Adds request parameters to individual formatter's request.
     *
     * @param params The message to add parameters to
     * @param request The request info
     */
    void addToParameters(ByteBuffer params, T request);
  }

  /**
   * Adds parameters to new connection request.
   */
  private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {

    @Override
    public void addToParameters(ByteBuffer buffer, ConnectionRequest request) {
      // The connection type is not added here, because sendRequest writes it for every request.
      encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, request.getProtocolVersion().asByte());
      encodeHeader(buffer, HTTPConstants.CAPABILITIES_HEADER_BYTES, request.getCapabilities().asByte());

      encodeHeader(buffer, HTTPConstants.USERNAME_HEADER_BYTES, urlEncode(request.getPrincipal()));

      // The password header is left out when the credential type is NONE; otherwise the
      // credentials are encoded through the tunnel with the capabilities and then URL-encoded.
      if (request.getCredentials().getType() != Credentials.Type.NONE) {
        encodeHeader(
            buffer,
            HTTPConstants.PASSWORD_HEADER_BYTES,
            urlEncode(
                Protocol4CredentialsTunnel.INSTANCE.encodeAsString(
                    request.getCapabilities(),
                    request.getCredentials())));
      }

      // Unlike the duplex handshake, this sends the timeout without a version check, since the
      // send methods assert protocol 8 or later.
      encodeHeader(buffer, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());
    }
  }

  /**
   * Adds parameters to reconnection requests.
   */
  private static final class ReconnectionFormatter implements RequestFormatter<ReconnectionRequest> {

    @Override
    public void addToParameters(ByteBuffer buffer, ReconnectionRequest request) {
      // A reconnection sends no username or password; the session is named by its token.
      encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, request.getProtocolVersion().asByte());
      encodeHeader(buffer, HTTPConstants.CAPABILITIES_HEADER_BYTES, request.getCapabilities().asByte());

      // The token goes out as toString text rather than as raw bytes.
      encodeHeader(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, request.getToken());
      // Both sequence numbers are always sent here; the duplex handshake sends them only from
      // protocol 8.
      encodeHeader(
          buffer,
          HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES,
          request.availableClientSequence());
      encodeHeader(
          buffer,
          HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES,
          request.lastServerSequence());
    }
  }

  /**
   * The formatters and the deserialiser hold no state, so one instance of each is shared by every
   * handshake.
   */
  private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER =
      new ConnectionFormatter();

  private static final RequestFormatter<ReconnectionRequest> RECONNECTION_FORMATTER =
      new ReconnectionFormatter();

  private static final ByteBufferDeserialiser<ConnectionResponse> RESPONSE_DESERIALISER =
      new ConnectionResponseDeserialiser();

  /**
   * host and port fill both the Host and Origin headers, and path goes into the request line.
   */
  private final String host;
  private final int port;
  private final String path;

  /**
   * Constructor.
   *
   * @param host to connect to
   * @param port to connect to on host
   * @param path server path to query
   */
  public PollingClientOutboundHandshake(String host, int port, String path) {
    this.host = host;
    this.port = port;
    this.path = path;
  }

  @Override
  protected void sendConnectRequest(ByteSink channel, ConnectionRequest request)
      throws IOException {
    // Only java clients can use this protocol
    assert(
        request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_8_VERSION))
        : "Must be a Unified client";
    // The asserts are checked only when assertions are enabled; otherwise any request type goes
    // through, and sendRequest still labels it as JAVA_POLLING_CLIENT.
    assert(
        request.getConnectionType() == InternalConnectionType.JAVA_CLIENT ||
        request.getConnectionType() == InternalConnectionType.JAVA_POLLING_CLIENT)
        : "Must be a Java client";

    sendRequest(channel, CONNECTION_FORMATTER, request);
  }

  @Override
  protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request)
      throws IOException {
    // Only java clients can use this protocol
    assert(
        request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_8_VERSION))
        : "Must be a Unified client";
    assert(
        request.getConnectionType() == InternalConnectionType.JAVA_CLIENT ||
        request.getConnectionType() == InternalConnectionType.JAVA_POLLING_CLIENT)
        : "Must be a Java client";

    sendRequest(channel, RECONNECTION_FORMATTER, request);
  }

  @Override
  protected void sendReconnectRequest(ByteSink channel, Protocol4ReconnectionRequest request)
      throws IOException {
    // Callers get an unchecked exception here, not an IOException, so the failure is not caught as
    // a network error.
    throw new UnsupportedOperationException(
        "Attempted protocol 4 reconnection with HTTP long polling transport");
  }

  /**
   * Produces an HTTP request.
   *
   * @param channel Where to send the request
   * @param requestFormatter Request parameter formatting function to use
   * @param request The connection or reconnection request
   *
   * @throws IOException if the request cannot be written
   */
  private <T> void sendRequest(
      ByteSink channel, RequestFormatter<T> requestFormatter, T request)
      throws IOException {
    // The buffer has a fixed size of 1024 bytes; if the headers exceed it, ByteBuffer.put throws
    // BufferOverflowException.
    final ByteBuffer buffer = ByteBuffer.allocate(1024);

    CustomUtf8Encoder.encodeString("POST " + this.path + " " + "HTTP/1.1", buffer);
    buffer.put(HTTPConstants.CRLF);

    encodeHeader(buffer, HTTPConstants.HOST_BYTES, this.host + ":" + this.port);
    // The duplex handshake sends 3 in this header, while polling sends 0.
    encodeHeader(buffer, HTTPConstants.METHOD_HEADER_BYTES, "0");
    // The type header always carries the polling client value, whatever connection type the
    // request holds.
    encodeHeader(buffer, HTTPConstants.TYPE_HEADER_BYTES, InternalConnectionType.JAVA_POLLING_CLIENT.getHeaderValue());
    buffer.put(HTTPConstants.ACCEPT_ENCODING_CRLF_BYTES);

    // The formatter's headers sit after the fixed headers and before Connection and Origin, all
    // still inside the header section.
    requestFormatter.addToParameters(buffer, request);

    encodeHeader(buffer, HTTPConstants.CONNECTION_BYTES, "keep-alive");

    // Send an Origin header equivalent to the url a browser would send.
    buffer.put(WebSocketConstants.ORIGIN_BYTES);
    CustomUtf8Encoder.encodeString("http://" + this.host + ":" + this.port, buffer);
    // CRLFCRLF ends the Origin line and then the header section, so no body follows, unlike the
    // duplex request, which appends a chunk.
    buffer.put(HTTPConstants.CRLFCRLF);

    // flip makes write send only the bytes written, starting from position zero.
    buffer.flip();

    channel.write(buffer);
  }


  /**
   * Writes the key, a colon with no space, value.toString() as UTF-8, and CRLF; a null value
   * throws NullPointerException.
   */
  private static void encodeHeader(ByteBuffer destination, byte[] key, Object value) {
    destination.put(key);
    destination.put((byte)':');
    CustomUtf8Encoder.encodeString(value.toString(), destination);
    destination.put(HTTPConstants.CRLF);
  }

  /**
   * Unlike encodeHeader, this copies the value's bytes as they are, with no text encoding.
   */
  private static void writeHeader(ByteBuffer destination, byte[] key, IBytes bytes) {
    destination.put(key);
    destination.put((byte)':');
    destination.put(bytes.toByteArray());
    destination.put(HTTPConstants.CRLF);
  }

  @Override
  protected ConnectionResult processResponse(
      NetworkChannel channel, ConnectRequest request, MessageToClientParser messagseParser, ByteBuffer initialBuffer)
      throws IOException {
    // The headers are read but nothing is parsed out of them.
    readHttpHeaders(channel, initialBuffer);

    // The response is read straight from the raw channel with the shared deserialiser, and no
    // duplex wrapper is built.
    final ConnectionResponse response = readConnectionResponse(channel, initialBuffer, RESPONSE_DESERIALISER);

    response.getCode().checkSuccess();
    // The result carries a null channel, because this handshake hands back no network channel.
    return ConnectionResult.createConnectionResult(response, null);
  }
}
