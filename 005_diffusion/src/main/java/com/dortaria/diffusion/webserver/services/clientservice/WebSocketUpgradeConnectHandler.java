/*
 * Handles an HTTP request that asks to upgrade to a WebSocket, sending it down an MQTT path or a
 * Diffusion path according to the sec-websocket-protocol header. processRequest filters on the
 * upgrade header, then processRequestInternal checks the connector's enabled protocols, the
 * required WebSocket headers and the origin pattern before dispatching. The Diffusion path builds
 * a WebSocketInboundHandshake, reads version, credentials, session properties and connection type
 * from headers or query parameters, and suspends reading until the handshake future supplies the
 * next read handler. The MQTT path writes the upgrade response itself and switches to a nested
 * handler that parses MQTT frames. Frame codecs are cached per maximum message size in one
 * synchronized map shared across connections.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.comms.connection.response.ConnectionResponse.createResponse;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig.Protocol;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionContext.HandlerContext;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketInboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.URIDecoder;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.slf4j.Logger;

/**
 * A class for handling Web Socket connects.
 * 
 */
@ThreadSafe
final class WebSocketUpgradeConnectHandler extends AbstractHTTPConnectHandler {
  private static final Logger LOG = I18nLogger.getLogger(WebSocketUpgradeConnectHandler.class);
  /**
   * Word boundaries make a value such as "foo, mqtt" match, while "mqttx" or "xmqtt" do not.
   */
  private static final Pattern CONTAINS_MQTT_RE = Pattern.compile("\\bmqtt\\b");

  /**
   * Applied with matches(), so the configured pattern must cover the whole Origin header value,
   * not just part of it.
   */
  private final Pattern origin;
  private final String description;
  private final boolean isCookieDisabled;
  private final WebSocketMessageDeserialiser messageDeserialiser;

  /**
   * Keyed by maximum message size and shared by every connection this handler accepts, so
   * concurrent handshakes synchronize on the map itself.
   */
  @GuardedBy("frameDeserialisers")
  private final Map<Integer, WebSocketFrameCodec> frameDeserialisers = new HashMap<>();

  /**
   * The configuration's toString becomes the log prefix, and the origin pattern is compiled once
   * here, so an invalid pattern fails at creation rather than per request.
   */
  static WebSocketUpgradeConnectHandler create(
      ClientServiceConfig configuration,
      PlasticClassPool pcp,
      ClusterPeerSessionManager clusterPeerSessionManager,
      ReverseConnectionSessionManager reverseConnectionSessionManager,
      MessageFromClientParser messageParser) {
    return new WebSocketUpgradeConnectHandler(
        pcp,
        clusterPeerSessionManager,
        reverseConnectionSessionManager,
        new WebSocketMessageDeserialiser(messageParser),
        configuration.toString(),
        configuration.isCookieDisabled(),
        Pattern.compile(configuration.getWebsocketOrigin()));
  }

  private WebSocketUpgradeConnectHandler(
      PlasticClassPool pcp,
      ClusterPeerSessionManager clusterPeerSessionManager,
      ReverseConnectionSessionManager reverseConnectionSessionManager,
      WebSocketMessageDeserialiser messageDeserialiser,
      String description,
      boolean isCookieDisabled,
      Pattern origin) {
    super(pcp, clusterPeerSessionManager, reverseConnectionSessionManager);
    this.messageDeserialiser = messageDeserialiser;
    this.origin = origin;
    this.description = description;
    this.isCookieDisabled = isCookieDisabled;
  }

  @Override
  public ReadControl processRequest(
      HTTPConnectionHandler connectionHandler,
      InternalHTTPRequest request,
      ByteBuffer buffer) throws IOException {
    // Any request whose upgrade header is absent or is not "WebSocket" in some letter case gets
    // null rather than a ReadControl from this handler.
    final String upgrade = request.getHeader("upgrade");
    if (upgrade != null && upgrade.equalsIgnoreCase("WebSocket")) {
      return processRequestInternal(connectionHandler, request, buffer);
    } else {
      return null;
    }
  }

  private ReadControl processRequestInternal(
      HTTPConnectionHandler connectionHandler,
      InternalHTTPRequest request,
      ByteBuffer buffer) throws IOException {

    // MQTT is detected first so that the matching protocol, MQTT or Diffusion WebSocket, is the
    // one checked against the connector's enabled set.
    final boolean mqtt = isMQTT(request);
    final Connector connector = connectionHandler.getConnector();

    if (!isProtocolEnabled(
        connector,
        request,
        mqtt ? Protocol.MQTT_WEBSOCKET : Protocol.DIFFUSION_WEBSOCKET)) {
      // isProtocolEnabled has already written a not-found response before the connection is
      // closed.
      return READ_CONTROL.close();
    }
    LOG.trace("{}: Web Socket Request.", description);
    // The context changes only once the protocol is known to be enabled.
    connectionHandler.setContext(HandlerContext.WS_CONNECTION);

    // Only the presence of the version header is checked here, not its value.
    final String version = request.getHeader("sec-websocket-version");
    if (version == null) {
      LOG.warn("WEBSERVER_CONNECTION_MISSING_HEADER_FIELD", description, "sec-websocket-version");
      return READ_CONTROL.close();
    }

    final String key = request.getHeader("sec-websocket-key");
    if (key == null) {
      LOG.warn("WEBSERVER_CONNECTION_MISSING_HEADER_FIELD", description, "sec-websocket-key");
      return READ_CONTROL.close();
    }

    final String originHeader = request.getHeader("origin");
    // A request with no Origin header is accepted; only a present header is tested against the
    // pattern.
    if (originHeader == null || origin.matcher(originHeader).matches()) {
      if (mqtt) {
        // compact then flip leaves exactly the unread bytes at the start, ready to read: with
        // position 200 and limit 260, the 60 unread bytes move to 0..60 and the buffer ends with
        // position 0, limit 60.
        buffer.compact().flip();
        return processMQTTRequest(connectionHandler, connector, key);
      } else {
        return processDiffusionRequest(connectionHandler, request, connector, key);
      }
    } else {
      if (LOG.isWarnEnabled()) {
        LOG.warn("WEBSERVER_CONNECTION_REJECTED_ORIGINPATTERN_MISMATCH",
            description,
            originHeader,
            origin.pattern());
      }

      return READ_CONTROL.close();
    }
  }

  private static boolean isMQTT(InternalHTTPRequest request) {
    // True when a sec-websocket-protocol header value contains "mqtt" as a whole word.
    return request.getHeaders()
        .hasHeaderMatching(
            "sec-websocket-protocol",
            v -> CONTAINS_MQTT_RE.matcher(v).find());
  }

  private static boolean isProtocolEnabled(
      Connector connector,
      InternalHTTPRequest request,
      Protocol protocol)
      throws IOException {
    // On rejection this writes the not-found response as a side effect before returning false, and
    // an IOException from that write propagates to the caller.
    if (!connector.getConfig().getProtocols().contains(protocol)) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(
            "CONNECTOR_PROTOCOL_DISABLED",
            protocol,
            connector,
            request.getRemoteAddress());
      }
      request.writeResponse(request.getNotFoundResponse());
      return false;
    } else {
      return true;
    }
  }

  private ReadControl processDiffusionRequest(
      HTTPConnectionHandler connectionHandler,
      InternalHTTPRequest request,
      Connector connector,
      String key) throws ParseHTTPException {

    final NetworkChannel channel = connectionHandler.getChannel();
    // getValue reads "v" from a header first and falls back to the query parameter.
    final ProtocolVersion protocolVersion = parseProtocol(getValue(request, "v"));

    final WebSocketInboundHandshake handshake =
        new WebSocketInboundHandshake(channel,
            key,
            isCookieDisabled,
            connector.getTimeoutsConfig().getWriteTimeout(),
            request.size());

    // A connection error completes the handshake exceptionally, so the future the returned
    // ReadControl waits on also completes when the connection fails.
    connectionHandler.onError(handshake::completeExceptionally);

    // Unknown early and unknown later versions are both answered with DOWNGRADE carrying the
    // current version, and the connection is then closed.
    if (protocolVersion == ProtocolVersion.UNKNOWN_EARLY_VERSION) {
      handshake
          .respond(
              createResponse(
                  ProtocolVersion.CURRENT_VERSION,
                  ResponseCode.DOWNGRADE));
      return READ_CONTROL.close();
    }

    if (protocolVersion == ProtocolVersion.UNKNOWN_LATER_VERSION) {
      handshake
          .respond(
              createResponse(
                  ProtocolVersion.CURRENT_VERSION,
                  ResponseCode.DOWNGRADE));
      return READ_CONTROL.close();
    }

    final InternalConnectionType connectionType = parseConnectionType(request);

    if (connectionType == InternalConnectionType.WEBSOCKET_REVERSE_SERVER) {
      // The channel passes to the secondary acceptor's session, so no connection timeout applies
      connectionHandler.setContext(HandlerContext.NO_REQUEST);
      acceptReverseConnection(request, handshake, protocolVersion);
      return READ_CONTROL.completeReverse();
    }

    // The lambda captures this request's channel and connector; its codec comes from the shared
    // cache, chosen by the maximum message size passed in when the channel is built.
    final MessageChannelFactory<MessageChannelListener> messageChannelFactory =
        (connectionInfo, multiplexerClient, messageChannelListener, mms) -> new WebSocketMessageChannel(
            channel,
            connectionInfo,
            frameCodec(mms),
            connector.getOutputBufferSize(),
            multiplexerClient,
            messageChannelListener);

    acceptConnection(
        connectionHandler,
        request,
        protocolVersion,
        messageChannelFactory,
        handshake,
        connectionType);

    // The unchecked double cast through a raw CompletableFuture assumes the handshake completes
    // with a ReadChannelHandler.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    final CompletableFuture<? extends ReadChannelHandler> rchFuture =
        (CompletableFuture<? extends ReadChannelHandler>) (CompletableFuture) handshake;

    // Reading stays suspended until the handshake future completes, and its result then becomes
    // the channel's read handler.
    return READ_CONTROL.suspendedSwitchHandler(rchFuture);
  }

  private static ReadControl processMQTTRequest(
      HTTPConnectionHandler connectionHandler,
      Connector connector,
      String key) throws ParseHTTPException {

    // The thread-local stream is copied into a ByteBuffer of exactly its length before writing.
    final IBytesOutputStream upgradeResponse = IBytesOutputStreamImpl.forThread();
    WebSocketInboundHandshake.writeMQTTUpgradeResponseHeaders(upgradeResponse, key);
    final ByteBuffer bb = ByteBuffer.allocate(upgradeResponse.length());
    upgradeResponse.copyTo(bb);
    // Flipping sets the limit to the bytes just copied, so the write sends the whole upgrade
    // response from position 0.
    bb.flip();
    final NetworkChannel channel = connectionHandler.getChannel();
    try {
      // A failed write closes the connection instead of switching handlers.
      channel.write(bb, connector.getTimeoutsConfig().getWriteTimeout());
    } catch (IOException e) {
      LOG.debug("failure writing rejection response", e);
      return READ_CONTROL.close();
    }

    return READ_CONTROL.switchHandler(
        new MQTTWebSocketConnectionHandler(connector, channel));
  }

  /**
   * The first call for a size, say 32768, creates and stores a codec; later calls with 32768
   * return that same instance, and the lock keeps two threads from creating one each.
   */
  private WebSocketFrameCodec frameCodec(int mms) {
    final WebSocketFrameCodec codec;

    synchronized (frameDeserialisers) {
      codec =
          frameDeserialisers
              .computeIfAbsent(mms, x -> new WebSocketFrameCodec(messageDeserialiser, x, false));
    }

    return codec;
  }

  @Override
  protected String getValue(InternalHTTPRequest request, String key) throws ParseHTTPException {
    // A header takes precedence over a query parameter of the same name, and the value is returned
    // without percent-decoding.
    final String fromHeader = request.getHeader(key);
    return fromHeader != null ? fromHeader : request.getParameter(key);
  }

  @Override
  protected String parsePrincipal(InternalHTTPRequest request) throws ParseHTTPException {
    // A missing username yields an empty principal rather than null.
    final String value = getUnicodeValue(request, "username");
    return value != null ? value : "";
  }

  @Override
  protected Credentials parseCredentials(InternalHTTPRequest request) throws ParseHTTPException {
    // An absent password gives NO_CREDENTIALS; a present one is decoded through the credentials
    // tunnel, and its IOException is rethrown as a ParseHTTPException so callers see a parse
    // failure.
    final String value = getUnicodeValue(request, "password");
    try {
      return value != null ? Protocol4CredentialsTunnel.INSTANCE.decodeFromString(value)
        : CredentialsImpl.NO_CREDENTIALS;
    }
    catch (IOException e) {
      throw new ParseHTTPException("Invalid credentials", e);
    }
  }

  @Override
  protected Map<String, String> parseSessionProperties(InternalHTTPRequest request) throws ParseHTTPException {
    final String value = getUnicodeValue(request, "sp");
    if (value == null) {
      // An absent "sp" value yields an empty map rather than null.
      return Collections.emptyMap();
    }
    return ServerPropertyUtils.stringToMap(value);
  }

  @Override
  protected String parseServerUUID(InternalHTTPRequest request) throws ParseHTTPException {
    // Returns null when "svu" is in neither the headers nor the query parameters.
    return getUnicodeValue(request, "svu");
  }

  private static String getUnicodeValue(
      InternalHTTPRequest request,
      String key) throws ParseHTTPException {
    final String fromHeader = request.getHeader(key);
    // Unlike getValue, a header value is percent-decoded, so "user%20one" becomes "user one"; a
    // query parameter is returned as given.
    return fromHeader != null ? URIDecoder.percentDecode(fromHeader) : request.getParameter(key);
  }

  @Override
  protected void checkConnectionTypeAcceptable(InternalConnectionType type) throws ParseHTTPException {
    // Any connection type whose transport is not WebSocket is rejected as a parse failure.
    if (type.getTransportType() != TransportType.WEBSOCKET) {
      throw new ParseHTTPException("Rejecting WebSocket connection with unsupported connection type: "
          + type);
    }
  }

  /**
   * Reads WebSocket frames after an MQTT upgrade, giving each frame's payload to a new
   * MQTTWebSocketConnectParser along with the framing overhead seen so far.
   */
  static final class MQTTWebSocketConnectionHandler extends AbstractConnectionHandler {
    private final MQTTWebSocketFrameCodec frameParser;

    /**
     * Running total of framing bytes reported by the codec; it is changed only inside the frame
     * callback and never reset, so it accumulates across frames.
     */
    private int overhead;

    MQTTWebSocketConnectionHandler(Connector connector, NetworkChannel channel) {
      super(connector, channel);
      frameParser =
          new MQTTWebSocketFrameCodec(
              (bb, o) -> {
                // The frame's overhead is added before parsing: frames with 2 and then 6 bytes of
                // overhead give the second parse a total of 8.
                overhead += o;
                return new MQTTWebSocketConnectParser(this).parse(connector, channel, bb, overhead);
              });
    }

    @Override
    public ReadControl handleInput(ByteBuffer buffer) throws IOException {
      // An empty buffer returns a partial result instead of being passed to the frame parser.
      if (!buffer.hasRemaining()) {
        return READ_CONTROL.partial();
      }

      // The second argument supplies a close result for the frame parser to use.
      final ReadControl mqttResult =
          frameParser.readFrames(
              buffer,
              x -> READ_CONTROL.close());

      // A null result from the frame parser sends the buffer to unrecognised instead.
      if (mqttResult != null) {
        return mqttResult;
      }

      return unrecognised(buffer);
    }
  }
}
