/*
 * Builds and sends the HTTP POST that opens or resumes a polling client session, and reads the
 * server's reply. Connect and reconnect requests check the connection type when assertions are
 * enabled, then share one writer. That writer puts the request line, Host and fixed headers into
 * one stream, then adds the request either as a sized body (protocol 3.1 or later) or as extra
 * headers (older protocols). Connection types are mapped from WebSocket to HTTP while the request
 * is serialised. When the response arrives, its HTTP headers are read first, then the connection
 * response, which takes on any session cookie found in those headers.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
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
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The actual outbound handshake component to be used in a
 * protocol demultiplexer.
 *
 */
public final class PollingClientOutboundHandshake
    extends AbstractHTTPOutboundHandshake {

    /** Accept encoding (deflate, no gzip). */
    private static final byte[] ACCEPT_ENCODING_CRLF_BYTES =
        CharsetUtils.stringToASCII("Accept-Encoding: deflate\r\n");

    /** Factory to create instances of this class. */
    public static final OutboundHandshakeFactory FACTORY =
        (serverDetails, maximumMessageSize, backgroundThreadPool) ->
            new PollingClientOutboundHandshake(
                serverDetails, backgroundThreadPool);

    /**
     * A single deserialiser is shared by every handshake instance and passed to
     * readConnectionResponse in processResponse.
     */
    private static final ByteBufferDeserialiser RESPONSE_DESERIALISER =
            new ConnectionResponseDeserialiser();

    /**
     * Construct the Outbound Handshake.
     */
    public PollingClientOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {
        super(serverDetails, backgroundThreadPool);
    }

    @Override
    protected void sendConnectRequest(
        ByteSink channel, ConnectionRequest request)
        throws IOException {
        // Accepts the Java and Android client types, in WebSocket or HTTP form, and any
        // remote-server type; this check only runs when assertions are enabled.
        assert (request.getConnectionType()
            == InternalConnectionType.WEBSOCKET_JAVA_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.HTTP_JAVA_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.WEBSOCKET_ANDROID_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.HTTP_ANDROID_CLIENT)
            || request.getConnectionType().isRemoteServer() :
            "Must be a Java client";
        sendRequest(channel, CONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReconnectRequest(
        ByteSink channel,
        ReconnectionRequest request) throws IOException {
        assert (request.getConnectionType()
            == InternalConnectionType.WEBSOCKET_JAVA_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.HTTP_JAVA_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.WEBSOCKET_ANDROID_CLIENT)
            || (request.getConnectionType()
                == InternalConnectionType.HTTP_ANDROID_CLIENT)
            || request.getConnectionType().isRemoteServer() :
            "Must be a Java client";
        sendRequest(channel, RECONNECTION_FORMATTER, request);
    }

    /**
     * Reverse connect is not supported for polling.
     */
    @Override
    protected void sendReverseConnectRequest(
            ByteSink channel,
            ReverseConnectionRequest request) throws IOException {
        // Always throws, so a reverse connection can never be attempted over this handshake.
        throw new UnsupportedOperationException(
                "Reverse connect not supported for HTTP polling");
    }

    /**
     * The Content-Length value is written without its own CRLF, so of the two CRLFs added below,
     * the first ends that header line and the second is the blank line that ends the header block.
     * For example, 200 bytes of headers and a 50-byte body give a buffer of 200 + 4 + 50 = 254
     * bytes.
     */
    private <T extends ConnectOrReconnectRequest> void sendRequest(
        ByteSink channel,
        AbstractHTTPOutboundHandshake.RequestFormatter<T> requestFormatter,
        T request) throws IOException {
        final IBytesOutputStream out =
            IBytesOutputStreamImpl.forThread();
        final ServerDetails serverDetails = getServerDetails();
        out.write(requestLine(serverDetails));
        out.write(hostHeader(serverDetails));

        // This header is written before the formatter adds its request headers, so it always comes
        // first in the fixed header block.
        encodeHeader(out, HTTPConstants.METHOD_HEADER_BYTES, "0");

        // Only support deflate, not gzip
        out.write(ACCEPT_ENCODING_CRLF_BYTES);

        encodeHeader(out, HTTPConstants.CONNECTION_BYTES, "keep-alive");

        requestFormatter.addToHeaders(out, request);
        final ByteBuffer bb;
        final ProtocolVersion protocolVersion = request.getProtocolVersion();
        // Protocol 3.1 and later send the request as a serialised body; older versions carry it
        // entirely in headers, with no body.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_31_VERSION)) {
            writeProtocolVersionHeader(out, request);

            final IBytesOutputStream serialisedRequest =
                requestFormatter.serialiseRequest(
                    request,
                    PollingClientOutboundHandshake::translateConnectionType);

            out.write(HTTPConstants.CONTENT_LENGTH_BYTES);
            // The body is serialised before the buffer is allocated, because its length sets both
            // the Content-Length value and the buffer size.
            final int bodyLength = serialisedRequest.length();
            FastEncoder.asciiEncode(Integer.toString(bodyLength), out);

            // Room for two CRLFs ending the headers
            bb = ByteBuffer.allocate(
                out.length() + 4 + bodyLength);
            out.copyTo(bb);
            bb.put(HTTPConstants.CRLF);
            bb.put(HTTPConstants.CRLF);
            serialisedRequest.copyTo(bb);
        } else {
            // Here the buffer is sized to exactly the header bytes, closed by one CRLF, with no
            // Content-Length.
            requestFormatter.addToHeadersLegacyProtocol(
                out,
                request,
                PollingClientOutboundHandshake::translateConnectionType);
            out.write(HTTPConstants.CRLF);
            bb = ByteBuffer.allocate(out.length());
            out.copyTo(bb);
        }
        // Flipping sets the limit to the bytes written and the position to zero; without it, write
        // would see nothing to send.
        bb.flip();
        // The write is bounded by the write timeout from the server details.
        channel.write(bb, getServerDetails().getWriteTimeout());
    }

    /**
     * Maps each of the four WebSocket client types to its HTTP counterpart, since this request
     * travels over HTTP polling. Every other type is returned unchanged, so HTTP_JAVA_CLIENT maps
     * to itself. The formatters receive this method as a function.
     */
    private static InternalConnectionType translateConnectionType(
        InternalConnectionType original) {
        final InternalConnectionType type;
        switch (original) {
            case WEBSOCKET_JAVA_CLIENT:
                type = InternalConnectionType.HTTP_JAVA_CLIENT;
                break;
            case WEBSOCKET_FANOUT_CLIENT:
                type = InternalConnectionType.HTTP_FANOUT_CLIENT;
                break;
            case WEBSOCKET_SERVER_CLIENT:
                type = InternalConnectionType.HTTP_SERVER_CLIENT;
                break;
            case WEBSOCKET_ANDROID_CLIENT:
                type = InternalConnectionType.HTTP_ANDROID_CLIENT;
                break;
            default:
                type = original;
        }
        return type;
    }

    @Override
    protected ConnectionResponse processResponse(
            NetworkChannel channel,
            ByteBuffer initialBuffer) throws IOException {
        // The headers are read before the response body, and only they are searched for the
        // session cookie.
        final HTTPHeaders headers = readHttpHeaders(channel, initialBuffer);
        final String sessionCookie = HTTPCookies.findSessionCookie(headers);
        final ConnectionResponse response =
                readConnectionResponse(channel, initialBuffer,
                        RESPONSE_DESERIALISER);
        // With no session cookie, the response is returned as read.
        return sessionCookie != null
                ? response.withSessionCookie(sessionCookie)
                : response;
    }

    /**
     * A request target of "/path" produces "POST /path HTTP/1.1" followed by CRLF.
     */
    static byte[] requestLine(ServerDetails serverDetails) {
        return CharsetUtils.stringToASCII("POST " + serverDetails.getRequestTarget()
            + " HTTP/1.1\r\n");
    }

    /**
     * The host is percent-encoded and the port is always appended, so port 8080 yields a line
     * ending in ":8080" and CRLF.
     */
    static byte[] hostHeader(ServerDetails serverDetails) {
        return CharsetUtils.stringToASCII("Host: " +
            URIEncoder.percentEncodeHost(serverDetails.getHost()) +
            ":" + serverDetails.getPort() + "\r\n");
    }
}
