/*
 * Builds and sends the HTTP POST that opens or resumes a duplex session, then checks the server's
 * reply. Each send method pairs a stateless formatter with sendRequest, which writes the request
 * line, the fixed headers, the formatter's headers, the blank line and a zero chunk into one
 * buffer and writes it in a single call. processResponse parses the response headers and requires
 * a 200 status and chunked transfer encoding. It then wraps the raw channel in an
 * HTTPDuplexNetworkChannel and reads the connection response through that wrapper. Instances keep
 * only host, port and path, so one instance can serve any number of requests.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResult;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4ConnectRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.nio.HTTPDuplexNetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * HTTP client outbound handshake implementation.
 *
 */
@Immutable
public final class HTTPDuplexClientOutboundHandshake extends AbstractHTTPOutboundHandshake {

  /**
   * Factory for creating instances.
   */
  public static final OutboundHandshakeFactory FACTORY = new OutboundHandshakeFactory() {
    // Each call builds a new handshake from the server details' host, port and path.
    @Override
    public OutboundHandshake create(InternalServerDetails serverDetails) {
      return new HTTPDuplexClientOutboundHandshake(
          serverDetails.getHost(),
          serverDetails.getPort(),
          serverDetails.getPath());
    }
  };

  /**
   * Writes the headers specific to one request type; sendRequest calls it after the fixed headers
   * and before the blank line that ends the header section.
   */
  private interface RequestFormatter<T> {
    void addToHeaders(ByteBuffer headers, T request);
  }

  /**
   * The formatters hold no state, so one instance of each is shared; which one runs depends only
   * on the send method the caller uses.
   */
  private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER =
      new ConnectionFormatter();

  private static final RequestFormatter<Protocol4ReconnectionRequest> PROTOCOL_4_RECONNECTION_FORMATTER =
      new Protocol4ReconnectionFormattter();

  private static final RequestFormatter<ReconnectionRequest> PROTOCOL_5_RECONNECTION_FORMATTER =
      new ReconnectionFormattter();

  /**
   * host and port fill the Host header, and path goes into the request line.
   */
  private final String host;
  private final int port;
  private final String path;

  /**
   * Constructor.
   *
   * @param host name or IP-address of server
   * @param port Port number of server
   * @param path path to query
   */
  HTTPDuplexClientOutboundHandshake(String host, int port, String path) {
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /**
   * Produces an HTTP request.
   *
   * @param channel Where to send the request
   * @param requestFormatter Formatting function for request
   * @param request The request to send
   *
   * @throws IOException if the request cannot be written
   */
  private <T> void sendRequest(
      ByteSink channel, RequestFormatter<T> requestFormatter, T request)
      throws IOException {

    // The buffer has a fixed size of 1024 bytes and never grows, so the whole request must fit; if
    // long values such as a principal or encoded credentials push past it, ByteBuffer.put throws
    // BufferOverflowException.
    final ByteBuffer buffer = ByteBuffer.allocate(1024);

    CustomUtf8Encoder.encodeString("POST " + this.path + " " + "HTTP/1.1", buffer);
    buffer.put(HTTPConstants.CRLF);

    encodeHeader(buffer, HTTPConstants.USER_AGENT_BYTES, "DiffusionClient");
    encodeHeader(buffer, HTTPConstants.HOST_BYTES, this.host + ":" + this.port);
    buffer.put(HTTPConstants.TRANSFER_ENCODING_CRLF_BYTES);

    // The polling handshake sends 0 in this header, while this duplex handshake sends 3.
    encodeHeader(buffer, HTTPConstants.METHOD_HEADER_BYTES, "3");

    // The formatter's headers must go here, before the bare CRLF below, so that the server reads
    // them as headers and not as body.
    requestFormatter.addToHeaders(buffer, request);

    // This CRLF follows the previous header's own CRLF, so together they form the empty line that
    // ends the header section.
    buffer.put(HTTPConstants.CRLF); // end of headers
    buffer.put((byte) '0'); // send empty chunk to terminate request
    buffer.put(HTTPConstants.CRLF);
    // flip sets the limit to the bytes written and the position to zero, so write sends exactly
    // the request and nothing from the unused tail.
    buffer.flip();

    channel.write(buffer);
  }

  @Override
  protected void sendConnectRequest(ByteSink channel, ConnectionRequest request)
      throws IOException {

    sendRequest(channel, CONNECTION_FORMATTER, request);
  }

  /**
   * Overload resolution on the request's static type picks between this protocol 5 path and the
   * protocol 4 reconnection below.
   */
  @Override
  protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request)
      throws IOException {
    sendRequest(channel, PROTOCOL_5_RECONNECTION_FORMATTER, request);
  }

  @Override
  protected void sendReconnectRequest(ByteSink channel, Protocol4ReconnectionRequest request)
      throws IOException {
    sendRequest(channel, PROTOCOL_4_RECONNECTION_FORMATTER, request);
  }

  /**
   * Writes the key, a colon with no following space, value.toString() encoded as UTF-8, and CRLF;
   * a null value throws NullPointerException.
   */
  private static void encodeHeader(ByteBuffer destination, byte[] key, Object value) {
    destination.put(key);
    destination.put((byte)':');
    CustomUtf8Encoder.encodeString(value.toString(), destination);
    destination.put(HTTPConstants.CRLF);
  }

  /**
   * Common connection info.
   */
  private static void encodeConnectionInfo(
      ByteBuffer buffer,
      ProtocolVersion protocolVersion,
      InternalConnectionType connectionType,
      ConnectionCapabilities capabilities) {

    // The connection type is first mapped to its HTTP variant, so a JAVA_CLIENT request is sent as
    // HTTP_JAVA_CLIENT.
    encodeHeader(buffer, HTTPConstants.VERSION_HEADER_BYTES, protocolVersion.asByte());
    encodeHeader(buffer, HTTPConstants.TYPE_HEADER_BYTES, translateConnectionType(connectionType).getHeaderValue());
    encodeHeader(buffer, HTTPConstants.CAPABILITIES_HEADER_BYTES, capabilities.asByte());
  }

  /**
   * Headers shared by new connections and protocol 4 reconnections: the connection info, optional
   * topics, the username and optional credentials.
   */
  private static void addP4Headers(ByteBuffer buffer, Protocol4ConnectRequest request) {
    encodeConnectionInfo(
        buffer,
        request.getProtocolVersion(),
        request.getConnectionType(),
        request.getCapabilities());

    // Initial subscriptions are sent only for protocol versions before 5, and only when they are
    // not null.
    if (request.getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_5_VERSION)) {
      final String topics = request.getInitialSubscriptions();
      if (topics != null) {
        encodeHeader(buffer, HTTPConstants.TOPIC_HEADER_BYTES, urlEncode(topics));
      }
    }

    // The username header is always sent, URL-encoded, even when there are no credentials.
    encodeHeader(buffer, HTTPConstants.USERNAME_HEADER_BYTES, urlEncode(request.getPrincipal()));

    // The password header is left out when the credential type is NONE; otherwise the credentials
    // are encoded through the tunnel together with the capabilities and then URL-encoded.
    if (request.getCredentials().getType() != Credentials.Type.NONE) {
      encodeHeader(
          buffer,
          HTTPConstants.PASSWORD_HEADER_BYTES,
          urlEncode(
              Protocol4CredentialsTunnel.INSTANCE.encodeAsString(
                  request.getCapabilities(),
                  request.getCredentials())));
    }
  }

  /**
   * Adds parameters to a new connection request.
   *
   * @see RequestFormatter
   *
   */
  private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {
    @Override
    public void addToHeaders(ByteBuffer buffer, ConnectionRequest request) {
      addP4Headers(buffer, request);

      // The reconnect timeout is added only from protocol 6 onward.
      if (request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_6_VERSION)) {
        encodeHeader(buffer, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());
      }
    }
  }

  /**
   * Adds parameters to a protocol 4 reconnection request.
   *
   * @see RequestFormatter
   *
   */
  private static final class Protocol4ReconnectionFormattter
      implements
        RequestFormatter<Protocol4ReconnectionRequest> {

    @Override
    public void addToHeaders(ByteBuffer buffer, Protocol4ReconnectionRequest request) {
      // A protocol 4 reconnection repeats every new-connection header and adds the session
      // identity.
      addP4Headers(buffer, request);
      encodeHeader(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, request.getIdentity().toString());
    }
  }

  /**
   * Adds parameters to a post protocol 4 reconnection request.
   *
   * @see RequestFormatter
   *
   */
  private static final class ReconnectionFormattter
      implements
        RequestFormatter<ReconnectionRequest> {

    @Override
    public void addToHeaders(ByteBuffer buffer, ReconnectionRequest request) {
      // Unlike the protocol 4 path, this sends no username or password; the token in the session
      // id header identifies the session.
      encodeConnectionInfo(
          buffer,
          request.getProtocolVersion(),
          request.getConnectionType(),
          request.getCapabilities());

      encodeHeader(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, request.getToken().toString());

      // Both sequence numbers are sent only from protocol 8 onward.
      if (request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_8_VERSION)) {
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
  }

  @Override
  protected ConnectionResult processResponse(
      NetworkChannel channel,
      ConnectRequest request,
      MessageToClientParser messagseParser,
      ByteBuffer initialBuffer)
      throws IOException {

    HTTPHeaders headers = readHttpHeaders(channel, initialBuffer);

    String status = headers.getStatusLine();
    // The status line is matched whole, ignoring case; any other status goes through the numeric
    // check below.
    if (!status.equalsIgnoreCase("HTTP/1.1 200 OK")) {
      try {
        // s is 9, so for "HTTP/1.1 403 Forbidden" the substring is "403"; the cast keeps only the
        // low eight bits, so 403 becomes -109 before the lookup in ResponseCode.
        int s = "HTTP/1.1".length() + 1;
        ResponseCode failure =
            ResponseCode.fromByte((byte) Integer.parseInt(status.substring(s, s + 3)));
        failure.checkSuccess();
      } catch (NumberFormatException | IndexOutOfBoundsException err) {
        // A code that is not numeric, or a status line too short to hold one such as "HTTP/1.1",
        // is reported with the REJECTED message.
        throw new ConnectionException(ResponseCode.REJECTED.getMessage(), err);
      }
    }

    // find matches this key as a case-insensitive prefix of a header line, and the colon belongs
    // to the key so that the value begins after it.
    final String transferEncoding = headers.find("transfer-encoding:");
    // This is a substring test on the lowercased value, so "gzip, Chunked" also passes.
    if (transferEncoding == null || transferEncoding.toLowerCase().indexOf("chunked") < 0) {
      throw new ConnectionException("Missing response header: (Transfer-Encoding: chunked)");
    }

    // server will now write to us. We must accept this as a channel and give to message processing
    final HTTPDuplexNetworkChannel duplexNetworkChannel =
        new HTTPDuplexNetworkChannel(channel, initialBuffer);

    // Setting the limit to zero also clamps the position to zero, which leaves initialBuffer with
    // no readable bytes. The read below therefore starts empty and takes its data through the
    // duplex channel, which was built with this same buffer just before.
    initialBuffer.limit(0);

    final ConnectionResponse response =
        readConnectionResponse(duplexNetworkChannel, initialBuffer);

    // The server's response code is checked before a result that carries the duplex channel is
    // built.
    response.getCode().checkSuccess();
    return ConnectionResult.createConnectionResult(response, duplexNetworkChannel);
  }

  /**
   * JAVA_CLIENT, INTROSPECTOR_CLIENT and PUBLISHER_CLIENT map to their HTTP variants, and every
   * other type is sent unchanged; a null type makes the switch throw NullPointerException.
   */
  private static InternalConnectionType translateConnectionType(InternalConnectionType basicType) {

    InternalConnectionType connectionType;
    switch (basicType) {
    case JAVA_CLIENT:
      connectionType = InternalConnectionType.HTTP_JAVA_CLIENT;
      break;
    case INTROSPECTOR_CLIENT:
      connectionType = InternalConnectionType.HTTP_INTROSPECTOR_CLIENT;
      break;
    case PUBLISHER_CLIENT:
      connectionType = InternalConnectionType.HTTP_PUBLISHER_CLIENT;
      break;
    default:
      connectionType = basicType;
    }

    return connectionType;
  }
}
