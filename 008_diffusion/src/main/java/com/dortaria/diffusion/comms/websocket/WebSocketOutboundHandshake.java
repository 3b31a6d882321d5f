/*
 * Performs the client side of a WebSocket opening handshake and uses it to carry a session
 * connect, reconnect or reverse-connect request. sendRequest builds the HTTP upgrade request with
 * formatUpgradeRequest. For protocol 31 and later it appends the serialised request as a masked
 * frame in the same buffer; older protocols put everything in headers. processResponse checks the
 * status line, turns a supported 3xx into a redirect response, and verifies Sec-WebSocket-Accept
 * against the instance's random requestKey. It then decodes the server's first frame through
 * responseDeserialiser and attaches any session cookie.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPCookies;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * An outbound handshake performed over a websocket.
 *
 */
@Immutable
public final class WebSocketOutboundHandshake extends AbstractHTTPOutboundHandshake {

    /**
     * Raw ASCII prefixes copied straight into the request buffer, so they are not re-encoded on
     * every handshake.
     */
    private static final byte[] GET_BYTES = CharsetUtils.stringToASCII("GET ");
    /**
     * Query parameter sent only with an initial connect, and only on protocol 31 or later, because
     * the legacy path passes EMPTY_BYTES instead.
     */
    private static final byte[] CONNECT_INITIAL_BYTES = CharsetUtils.stringToASCII("connect=initial");
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Singleton instance.
     */
    public static final OutboundHandshakeFactory FACTORY =
            (serverDetails, maximumMessageSize, backgroundThreadPool) ->
            new WebSocketOutboundHandshake(serverDetails, backgroundThreadPool, maximumMessageSize);

    /**
     * Stateless, so one static instance serves every handshake, alongside the inherited connection
     * and reconnection formatters.
     */
    private static final RequestFormatter<ReverseConnectionRequest> REVERSE_CONNECTION_FORMATTER =
            new ReverseConnectionFormatter();
    /**
     * Decodes the single WebSocket frame holding the server's ConnectionResponse that follows the
     * upgrade headers.
     */
    private final ByteBufferDeserialiser responseDeserialiser;
    /**
     * Base64 text of 16 random bytes, fixed for this handshake object; it is sent as
     * Sec-WebSocket-Key and also seeds expectedResponseKey.
     */
    private final String requestKey;

    /**
     * Reached through FACTORY, which passes the pool before the size, so the parameter order
     * differs from the factory lambda's.
     */
    WebSocketOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool,
        int maxMessageSize) {
        super(serverDetails, backgroundThreadPool);
        // Each call builds a new codec bounded by maxMessageSize, so no frame state is carried
        // between reads.
        // The codec gives the value or a DeserialisationResult constant, turned back here into
        // the Deserialised that readConnectionResponse expects.
        responseDeserialiser = new AbstractByteBufferDeserialiser<Object>() {
            @Override
            protected Deserialised<Object> doRead(ByteBuffer bb) throws DeserialisationException {
                // The codec reads a slice that starts at the frame, so its compaction of a short
                // frame moves no bytes and readConnectionResponse rewinds and compacts bb itself.
                final ByteBuffer frame = bb.slice();
                final Object result =
                    new WebSocketFrameCodec(new ConnectionResponseDeserialiser(), maxMessageSize, true).readFrame(frame,
                        null);
                // Advances the caller's buffer by exactly what the codec consumed from the slice,
                // since the slice has its own position.
                bb.position(bb.position() + frame.position());
                switch (DeserialisationResult.decode(result)) {
                    case SUCCESS:
                        return success(result);
                    case INSUFFICIENT_DATA:
                        return insufficientData();
                    case DISCARDED:
                        return discarded();
                    default:
                        return unrecognised();
                }
            }
        };
        // Sixteen bytes encode to a 24-character Base64 key, and a fresh key is drawn for every
        // instance.
        byte[] r = new byte[16];
        ThreadLocalRandom.current().nextBytes(r);
        requestKey = Base64.encode(r);
    }

    /**
     * Writes the whole request with one channel write bounded by the server's write timeout. On
     * protocol 31 or later the query parameters go on the request line and the body follows as a
     * client frame. Older protocols ignore queryParameters and the body and encode the request as
     * headers only.
     */
    private <T extends ConnectOrReconnectRequest> void sendRequest(
        ByteSink channel,
        RequestFormatter<T> requestFormatter,
        T request,
        byte[] queryParameters
        ) throws IOException {

        final ByteBuffer bb;
        if (request.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_31_VERSION)) {
            IBytesOutputStream upgradeRequest = formatUpgradeRequest(
                queryParameters,
                out -> {
                    writeProtocolVersionHeader(out, request);
                    requestFormatter.addToHeaders(out, request);
                });

            IBytesOutputStream serialisedRequest = requestFormatter.serialiseRequest(request, t -> t);
            int length = serialisedRequest.length();
                        // Allocates the exact size: the upgrade bytes plus the frame header, mask
                        // and payload, so the copies below never overflow.
                        bb = ByteBuffer.allocate(upgradeRequest.length() + WebSocketConstants.frameLength(length, true));
            upgradeRequest.copyTo(bb);

            // The prefix carries the mask key, and only the payload bytes written after it are
            // XORed, from startOffset up to the current position.
            int mask = WebSocketConstants.randomMask();
            WebSocketConstants.writeFramePrefix(bb, length, mask);
            int startOffset = bb.position();
            serialisedRequest.copyTo(bb);
            WebSocketConstants.maskRange(bb, mask, startOffset, bb.position());
        }
        else {
            IBytesOutputStream upgradeRequest = formatUpgradeRequest(
                EMPTY_BYTES,
                out -> requestFormatter.addToHeadersLegacyProtocol(out, request, t -> t));
            bb = ByteBuffer.allocate(upgradeRequest.length());
            upgradeRequest.copyTo(bb);
        }
        // Flips the buffer so the write sends everything from the GET line up to the last payload
        // byte.
        bb.flip();
        channel.write(bb, getServerDetails().getWriteTimeout());
    }

    /**
     * Assembles the request line and fixed upgrade headers into a per-thread reusable stream,
     * which callers copy out before any other formatting. The headerFormatter adds the
     * request-specific headers before the blank line that ends the header block.
     */
    private IBytesOutputStream formatUpgradeRequest(
        byte[] queryParameters,
        LambdaCheckedExceptionWorkarounds.ExceptionalConsumer<OutputStream, IOException> headerFormatter)
        throws IOException {

        // See RFC 6455 Opening Handshake
        ServerDetails serverDetails = getServerDetails();
        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        out.write(GET_BYTES);
        String requestTarget = serverDetails.getRequestTarget();
        out.write(CharsetUtils.stringToASCII(requestTarget));
        if (queryParameters.length > 0) {
            // Picks the separator that keeps the target valid: "/ws" becomes
            // "/ws?connect=initial", while "/ws?a=1" becomes "/ws?a=1&connect=initial".
            out.write(requestTarget.indexOf('?') == -1 ? '?' : '&');
            out.write(queryParameters);
        }
        out.write(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
        out.write(WebSocketConstants.UPGRADE_CRLF_BYTES);
        out.write(WebSocketConstants.CONNECTION_CRLF_BYTES);
        // The Host header always includes the port, even a default one, for example
        // "example.org:443".
        int port = serverDetails.getPort();
        out.write(HTTPConstants.HOST_BYTES);
        URIEncoder.percentEncodeHost(serverDetails.getHost(), out);
        out.write(':');
        FastEncoder.utf8Encode(Integer.toString(port), out);
        out.write(HTTPConstants.CRLF);
        out.write(WebSocketConstants.SEC_WEBSOCKET_VERSION_HEADER_CRLF_BYTES);
        out.write(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);
        FastEncoder.utf8Encode(requestKey, out);
        out.write(HTTPConstants.CRLF);
        headerFormatter.accept(out);
        out.write(HTTPConstants.CRLF);
        return out;
    }

    @Override
    protected void sendConnectRequest(
        ByteSink channel,
        ConnectionRequest request
        ) throws IOException {

        // Only the initial connect passes the connect=initial query parameter; reconnect and
        // reverse connect send none.
        sendRequest(channel, CONNECTION_FORMATTER, request, CONNECT_INITIAL_BYTES);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request)
        throws IOException {

        sendRequest(channel, RECONNECTION_FORMATTER, request, EMPTY_BYTES);
    }

    @Override
    protected void sendReverseConnectRequest(
        ByteSink channel,
        ReverseConnectionRequest request) throws IOException {

        sendRequest(channel, REVERSE_CONNECTION_FORMATTER, request, EMPTY_BYTES);
    }

    /**
     * Formats reverse-connection requests. The legacy form is four headers after the common ones,
     * with the reconnect timeout fixed at 0. The binary form writes protocol version, request
     * type, translated connection type, remote server name and request id, in that order.
     */
    private static final class ReverseConnectionFormatter
        implements RequestFormatter<ReverseConnectionRequest> {

        @Override
        public void addToHeadersLegacyProtocol(
            OutputStream out,
            ReverseConnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

            writeCommonConnectionHeaders(out, request, typeTranslation);
            percentEncodeHeader(out, HTTPConstants.REMOTE_SERVER_HEADER_BYTES, request.getRemoteServerName());
            encodeHeader(out, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, 0);
            percentEncodeHeader(out, HTTPConstants.REVERSE_REQUEST_ID_HEADER_BYTES, request.getRequestId());
            percentEncodeHeader(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, request.getServerUUID());
        }

        @Override
        public IBytesOutputStream serialiseRequest(
            ReverseConnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

            // Takes a thread-local stream, so the returned stream must be consumed before this
            // thread serialises another request.
            IBytesOutputStream out = requestThreadLocalIBytesOutputStream();

            EncodedDataCodec.writeByte(out, request.getProtocolVersion().asByte());
            EncodedDataCodec.writeByte(
                out,
                ConnectionRequestType.TYPE_CONVERTER.toByte(ConnectionRequestType.REVERSE_CONNECT));
            EncodedDataCodec.writeByte(
                out,
                InternalConnectionType.TYPE_CONVERTER.toByte(typeTranslation.apply(request.getConnectionType())));

            EncodedDataCodec.writeString(out, request.getRemoteServerName());
            EncodedDataCodec.writeString(out, request.getRequestId());
            return out;
        }
    }

    /**
     * Hashes the key joined with a fixed suffix, then Base64-encodes the digest, giving the value
     * the server must echo. digest() also resets the shared MessageDigest, so no input leaks into
     * the next call.
     */
    private String expectedResponseKey() {
        final MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();
        String concatenated = requestKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        messageDigest.update(CharsetUtils.stringToASCII(concatenated));
        return Base64.encode(messageDigest.digest());
    }

    /**
     * Reads the headers from the channel and initialBuffer, which may already hold bytes past
     * them. Those leftover bytes are then the start of the response frame. The status and the
     * accept key are checked before that frame is read, so a rejected upgrade never reaches the
     * deserialiser.
     */
    @Override
    protected ConnectionResponse processResponse(
        NetworkChannel channel,
        ByteBuffer initialBuffer)
        throws IOException {

        HTTPHeaders headers = readHttpHeaders(channel, initialBuffer);
        String status = headers.getFirstLine();

        // The match ignores case but is otherwise exact, so "HTTP/1.1 101 OK" falls through: its
        // code is 101, not 3xx, so it is rejected below.
        if (!status.equalsIgnoreCase("HTTP/1.1 101 Switching Protocols")) {
            int statusCode = parseStatusCode(status);
            // Integer division picks the 3xx range: 302 / 100 == 3. Unsupported codes such as 304
            // are rejected inside createRedirectResponse.
            if (statusCode / 100 == 3) {
                return createRedirectResponse(status, statusCode, headers);
            }

            throw new ConnectionException(
                "Response is not HTTP/1.1 101 Switching Protocols - " + printable(status));
        }
        // A missing header gives null, which never equals the expected key, and the message then
        // prints "null".
        String acceptValue = headers.find("Sec-WebSocket-Accept");
        if (!expectedResponseKey().equals(acceptValue)) {
            throw new ConnectionException(
                "Invalid websocket security key: " + printable(String.valueOf(acceptValue)));
        }

        // The session cookie is taken from the upgrade headers and only attached when present, so
        // the response's own fields are left unchanged otherwise.
        String sessionCookie = HTTPCookies.findSessionCookie(headers);
        ConnectionResponse response =
                readConnectionResponse(channel, initialBuffer, responseDeserialiser);
        return sessionCookie != null ? response.withSessionCookie(sessionCookie) : response;
    }

    /**
     * Takes the token after the first space. For "HTTP/1.1 302 Found", sp is 8 and end stops at
     * 12, giving "302". Codes such as "30" or "3020", or a line with no space, raise
     * ConnectionException.
     */
    private static int parseStatusCode(String statusLine) throws ConnectionException {
        int sp = statusLine.indexOf(' ');
        if (sp == -1) {
            throw new ConnectionException(
                "Malformed status line: " + printable(statusLine));
        }
        int end = sp + 1;
        while (end < statusLine.length() && !Character.isWhitespace(statusLine.charAt(end))) {
            end++;
        }

        String code = statusLine.substring(sp + 1, end);
        if (code.length() != 3 || !code.chars().allMatch(Character::isDigit)) {
            throw new ConnectionException(
                "No 3-digit HTTP status code found: " + printable(statusLine));
        }
        return Integer.parseInt(code);
    }

    /**
     * 303 and 304 are excluded, so only these four codes become redirects.
     */
    private static boolean isSupportedRedirect(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 307 || statusCode == 308;
    }

    /**
     * Resolves Location against the URI of the current server, so relative locations work.
     * Failures here raise SessionEstablishmentException rather than ConnectionException, and an
     * unparseable location is masked before printing.
     */
    private ConnectionResponse createRedirectResponse(
        String status,
        int statusCode,
        HTTPHeaders headers) {

        if (!isSupportedRedirect(statusCode)) {
            throw new SessionEstablishmentException(
                "Unsupported redirect status: " + printable(status));
        }

        String location = headers.find("Location");
        if (location == null || location.isEmpty()) {
            throw new SessionEstablishmentException("Redirect has no location header");
        }

        try {
            return ConnectionResponse.createRedirectResponse(
                DiffusionURI.of(getServerDetails()).resolveRedirect(location));
        } catch (IllegalArgumentException ex) {
            throw new SessionEstablishmentException(
                "Invalid redirect location : " + printable(DiffusionURI.masked(location)));
        }
    }

    private static String printable(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 32 && c <= 126 && c != '\\') {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
