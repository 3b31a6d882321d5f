/*
 * Performs the client side of a websocket upgrade and then reads the connection response that
 * follows it. The base class picks one of the send methods, which all call sendRequest with a
 * formatter matching the request type. That formatter writes the connection details as a query
 * string on the upgrade GET line. processResponse then checks the 101 status line and the
 * Sec-WebSocket-Accept value against the random key made in the constructor. Only after both
 * checks pass does it decode the connection response from a websocket frame. The key and the frame
 * deserialiser are per instance, so one handshake is used for one connection attempt.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResult;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4ConnectRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.comms.connection.response.Protocol4WSConnectionResponseDeserialiser;
import com.dortaria.diffusion.comms.http.HTTPHeaders;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.CompositeByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.util.concurrent.ThreadLocalRandom;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import net.jcip.annotations.Immutable;

/**
 * Implements client side of the websocket handshake
 *
 */
@Immutable
public final class WebSocketOutboundHandshake extends AbstractHTTPOutboundHandshake {

    private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER = new ConnectionFormatter();
    private static final RequestFormatter<Protocol4ReconnectionRequest> PROTOCOL_4_RECONNECTION_FORMATTER =
        new Protocol4ReconnectionFormattter();
    private static final RequestFormatter<ReconnectionRequest> PROTOCOL_5_RECONNECTION_FORMATTER =
        new ReconnectionFormattter();

    /**
     * Unwraps one websocket frame of at most maxMessageSize bytes and decodes its body with
     * whichever of the two response deserialisers the composite selects.
     */
    private final ByteBufferDeserialiser<ConnectionResponse> RESPONSE_DESERIALISER;

    private final String host;
    private final int port;
    private final String path;
    /**
     * Base64 of 16 random bytes, sent as Sec-WebSocket-Key and used again by expectedResponseKey
     * to check the server's answer.
     */
    private final String requestKey;

    /**
     * Construct.
     * @param host the host we're talking to
     * @param port the port we're talking to
     * @param path the path
     * @param maxMessageSize The maximum message size
     */
    /* package */ WebSocketOutboundHandshake(String host, int port, String path, int maxMessageSize) {
        this.host = host;
        this.port = port;
        this.path = path;

        RESPONSE_DESERIALISER = new WebSocketFrameDeserialiser<>(
            CompositeByteBufferDeserialiser.of(
                new ConnectionResponseDeserialiser(),
                new Protocol4WSConnectionResponseDeserialiser()),
            maxMessageSize, true);

        // Sixteen bytes always encode to 24 base64 characters, so the key header has a fixed
        // length.
        byte[] keyBytes = new byte[16];
        ThreadLocalRandom.current().nextBytes(keyBytes);
        requestKey = CharsetUtils.printBase64Binary(keyBytes);
    }

    private <T> void
    sendRequest(ByteSink channel, RequestFormatter<T> requestFormatter, T request) throws IOException{

        // The whole request line and all headers must fit in 1024 bytes; a longer path, host or
        // parameter list makes a put throw BufferOverflowException before anything is written.
        ByteBuffer buffer = ByteBuffer.allocate(1024);

        CustomUtf8Encoder.encodeString("GET ", buffer);
        CustomUtf8Encoder.encodeString(path, buffer);

        // Every formatter starts with "v=" and no separator, because each later parameter adds its
        // own leading '&'. For path "/diffusion" the line begins "GET /diffusion?v=" followed by
        // the version, then "&", the type key, "=" and so on.
        buffer.put((byte) '?');
        requestFormatter.addToParameters(buffer, request);

        buffer.put((byte) ' ');
        CustomUtf8Encoder.encodeString("HTTP/1.1", buffer);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);

        CustomUtf8Encoder.encodeString("Host: " + host + ":" + port, buffer);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.SEC_WEBSOCKET_VERSION_HEADER_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.ORIGIN_BYTES);
        CustomUtf8Encoder.encodeString("http://" + host + ":" + port, buffer);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);
        CustomUtf8Encoder.encodeString(requestKey, buffer);
        buffer.put(HTTPConstants.CRLF);

        // An empty line ends the header block; the server does not answer until it sees it.
        buffer.put(HTTPConstants.CRLF);

        // Flipping sets the limit to the bytes written so that write sends only the request and
        // not the unused tail of the buffer.
        buffer.flip();
        channel.write(buffer);
    }

    @Override
    protected void sendConnectRequest(ByteSink channel, ConnectionRequest request) throws IOException {
        sendRequest(channel, CONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request) throws IOException {
        sendRequest(channel, PROTOCOL_5_RECONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, Protocol4ReconnectionRequest request) throws IOException {
        sendRequest(channel, PROTOCOL_4_RECONNECTION_FORMATTER, request);
    }

    private interface RequestFormatter<T> {
        void addToParameters(ByteBuffer buffer, T request);
    }

    /**
     * Writes "&key=value", with the value turned into text by toString. The value is not escaped
     * here, so callers pass values that need it through urlEncode first.
     */
    private static void encodeParameter(ByteBuffer destination, byte[] key, Object value) {
        destination.put((byte) '&');
        destination.put(key);
        destination.put((byte) '=');
        CustomUtf8Encoder.encodeString(value.toString(), destination);
    }

    private static void encodeConnectionInfo(
        ByteBuffer buffer,
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities) {
        // The version always comes first and is written with no '&' before it, which is what makes
        // a valid query string start.
        CustomUtf8Encoder.encodeString("v", buffer);
        buffer.put((byte) '=');
        protocolVersion.putASCII(buffer);

        // The type is mapped to its websocket form before its header value is sent, so a plain
        // Java client shows as a websocket Java client.
        encodeParameter(buffer, HTTPConstants.TYPE_HEADER_BYTES, translateConnectionType(connectionType).getHeaderValue());
        // The capabilities are sent after remove(5) is applied, while the password tunnel in
        // addP4Parameters is given the capabilities as they are on the request.
        encodeParameter(buffer, HTTPConstants.CAPABILITIES_HEADER_BYTES, capabilities.remove(5).asByte());
    }

    private static void addP4Parameters(ByteBuffer buffer, Protocol4ConnectRequest request) {
        encodeConnectionInfo(buffer, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());

        // Initial subscriptions go into the query only for versions before 5, and only when there
        // are some.
        if (request.getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_5_VERSION)) {
            String initialSubscriptions = request.getInitialSubscriptions();
            if (initialSubscriptions != null) {
               encodeParameter(buffer, HTTPConstants.TOPIC_HEADER_BYTES, urlEncode(initialSubscriptions));
            }
        }

        encodeParameter(buffer, HTTPConstants.USERNAME_HEADER_BYTES, urlEncode(request.getPrincipal()));

        // No password parameter is sent when the credentials type is NONE; otherwise the
        // credentials are encoded together with the request capabilities and then URL-encoded.
        if (request.getCredentials().getType() != Credentials.Type.NONE) {
            encodeParameter(buffer, HTTPConstants.PASSWORD_HEADER_BYTES,
                urlEncode(
                    Protocol4CredentialsTunnel.INSTANCE.encodeAsString(
                        request.getCapabilities(),
                        request.getCredentials())));
        }
    }

    private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {
        @Override
        public void addToParameters(ByteBuffer buffer, ConnectionRequest request) {
            WebSocketOutboundHandshake.addP4Parameters(buffer, request);
            // On top of the base parameters, the reconnect timeout is added only from protocol 6
            // on.
            if(request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_6_VERSION)) {
                encodeParameter(buffer, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());
            }
        }
    }

    private static final class Protocol4ReconnectionFormattter implements RequestFormatter<Protocol4ReconnectionRequest> {
        @Override
        public void addToParameters(ByteBuffer buffer, Protocol4ReconnectionRequest request) {
            addP4Parameters(buffer, request);
            // A protocol 4 reconnection sends every connect parameter again and adds the old
            // session identity.
            encodeParameter(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, request.getIdentity());
        }
    }

    private static final class ReconnectionFormattter implements RequestFormatter<ReconnectionRequest> {
        @Override
        public void addToParameters(ByteBuffer buffer, ReconnectionRequest request) {
            // A later reconnection sends only version, type and capabilities, with no user name or
            // credentials, then the session token.
            encodeConnectionInfo(buffer, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            encodeParameter(buffer, HTTPConstants.SESSION_ID_HEADER_BYTES, request.getToken());
            // From protocol 8 on, both sequence numbers are added so that the two sides can tell
            // which messages to resend.
            if (request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_8_VERSION)) {
                encodeParameter(buffer, HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES, request.availableClientSequence());
                encodeParameter(buffer, HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES, request.lastServerSequence());
            }
        }
    }

    /**
     * The server must prove it read the request key: its Sec-WebSocket-Accept value has to be the
     * base64 SHA-1 of the key joined to this fixed GUID.
     */
    private String expectedResponseKey() {
        MessageDigest digest = WebSocketConstants.HTTP_SHA1.get();
        // The websocket GUID appended to the request key before hashing
        String responseKeyString = requestKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        digest.update(CharsetUtils.stringToASCII(responseKeyString));
        return CharsetUtils.printBase64Binary(digest.digest());
    }

    @Override
    protected ConnectionResult processResponse(
        NetworkChannel channel,
        ConnectRequest request,
        MessageToClientParser messagseParser,
        ByteBuffer initialBuffer) throws IOException {

        HTTPHeaders headers = readHttpHeaders(channel, initialBuffer);
        String statusLine = headers.getStatusLine();
        // The whole status line is compared, ignoring case, so any other status or HTTP version
        // fails the handshake before the headers are looked at.
        if(!statusLine.equalsIgnoreCase("HTTP/1.1 101 Switching Protocols")) {
            throw new ConnectionException("Response is not HTTP/1.1 101 Switching Protocols - " + statusLine);
        }

        final String foundResponseKey = headers.find("Sec-WebSocket-Accept:");
        final String expectedResponseKey = expectedResponseKey();
        // A missing Sec-WebSocket-Accept header gives a null found key; equals then returns false
        // and the handshake fails.
        if (!expectedResponseKey.equals(foundResponseKey)) {
            throw new ConnectionException("Invalid websocket security key: " + foundResponseKey);
        }

        // The frame is read only after the upgrade is checked, and initialBuffer is passed again
        // so that bytes read past the headers are not lost.
        ConnectionResponse response = readConnectionResponse(channel, initialBuffer, RESPONSE_DESERIALISER);
        response.getCode().checkSuccess();
        return ConnectionResult.createConnectionResult(response, null);
    }

    /**
     * Only the Java, introspector and publisher client types have websocket variants; any other
     * type passes through unchanged.
     */
    private static InternalConnectionType translateConnectionType(InternalConnectionType base) {
        switch (base) {
            case JAVA_CLIENT:
                return InternalConnectionType.WEBSOCKET_JAVA_CLIENT;
            case INTROSPECTOR_CLIENT:
                return InternalConnectionType.WEBSOCKET_INTROSPECTOR_CLIENT;
            case PUBLISHER_CLIENT:
                return InternalConnectionType.WEBSOCKET_PUBLISHER_CLIENT;
            default:
                return base;
        }
    }
}
