package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ConnectionRequestType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.UnaryOperator;

/**
 * Base class for implementations of outbound handshake establishing Diffusion protocol on HTTP comms.
 */
public abstract class AbstractHTTPOutboundHandshake extends AbstractOutboundHandshake {

    /**
     * Single shared instances. Every call serialises into the calling thread's reused stream.
     */
    protected static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER = new ConnectionFormatter();

    protected static final RequestFormatter<ReconnectionRequest> RECONNECTION_FORMATTER = new ReconnectionFormatter();

    /**
     * These instances are "thread local" in that only one shall ever be used at a time (for any purpose).
     * This is achieved by ensuring that the request is created, {@code write}n to a channel, all contained within the
     * various {@code connect*} or {@code reconnect} methods.
     */
    private static final FastThreadLocal<IBytesOutputStreamImpl> REQUEST_THREAD_LOCAL_OUTPUT_STREAM =
        FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    /**
     * Constructor.
     *
     * @param serverDetails Diffusion server details.
     * @param backgroundThreadPool the background thread pool.
     */
    protected AbstractHTTPOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {
        super(serverDetails, backgroundThreadPool);
    }

    @Override
    public final ConnectionResponse connect(
        NetworkChannel channel,
        ConnectionRequest request,
        ByteBuffer initialBuffer) throws IOException {
        sendConnectRequest(channel, request);
        return processResponse(channel, initialBuffer);
    }

    @Override
    public final ConnectionResponse reconnect(
        NetworkChannel channel,
        ReconnectionRequest request,
        ByteBuffer initialBuffer) throws IOException {
        sendReconnectRequest(channel, request);
        return processResponse(channel, initialBuffer);
    }

    @Override
    public final ConnectionResponse reverseConnect(
        NetworkChannel channel,
        ReverseConnectionRequest request,
        ByteBuffer initialBuffer) throws IOException {
        sendReverseConnectRequest(channel, request);
        return processResponse(channel, initialBuffer);
    }

    protected abstract void sendConnectRequest(ByteSink out, ConnectionRequest request) throws IOException;

    protected abstract void sendReconnectRequest(ByteSink out, ReconnectionRequest request) throws IOException;

    protected abstract void sendReverseConnectRequest(ByteSink out, ReverseConnectionRequest request)
        throws IOException;

    protected abstract ConnectionResponse processResponse(NetworkChannel channel, ByteBuffer initialBuffer)
        throws IOException;

    /**
     * Read the headers.
     * <p>
     * Blocks until the headers are complete.
     *
     * @param channel the {@link NetworkChannel} to read the headers from.
     * @param buffer the buffer that the headers will be read from into.
     * @return {@link HTTPHeaders}
     * @throws IOException when the channel cannot be read.
     */
    protected final HTTPHeaders readHttpHeaders(ByteSource channel, ByteBuffer buffer) throws IOException {
        // The buffer holds the bytes read so far up to its position. Each pass flips it for
        // parsing and then reopens the limit to full capacity before reading more. The loop exits
        // only when the headers parse or when end of stream raises ConnectionException.
        while (true) {
            // Try and parse headers from the current ByteBuffer
            buffer.flip();
            // Null means the headers are not yet complete in the buffer.
            final HTTPHeaders result = HTTPHeaders.parseBuffer(buffer);

            // if headers not null then we have parsed them
            if (result != null) {
                return result;
            }

            // headers must be incomplete, so add more data
            buffer.limit(buffer.capacity());

            // read data into the buffer
            final int count = readWithTimeout(channel, buffer);

            // If read returns -1 then it means that we have reach the end of
            // the stream, and it will never return anything other than -1 from
            // now on.
            if (count == -1) {
                // We are waiting for an HTTP response
                // If we are crashing here out, then it is clearly
                // an unrecoverable situation.
                throw new ConnectionException(
                    "Unable to read HTTP response headers",
                    new ClosedChannelException());
            }
        }
    }

    /**
     * Encode an HTTP header.
     * <p>
     * {@code <key>: <value>\r\n}.
     *
     * @param out the {@link OutputStream} to write the header to.
     * @param key the header key.
     * @param value the header value.
     * @throws IOException if the stream cannot be written.
     */
    protected static void encodeHeader(OutputStream out, byte[] key, String value) throws IOException {
        // The value is ASCII encoded and written between the key and CRLF, for example "key:
        // value\r\n".
        out.write(key);
        out.write(HTTPConstants.COLON_SPACE_BYTES);
        FastEncoder.asciiEncode(value, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Same layout as encodeHeader, but the value is percent encoded. It is used for the principal,
     * the session properties and the server UUID.
     */
    protected static void percentEncodeHeader(OutputStream out, byte[] key, String value)
        throws IOException {
        out.write(key);
        out.write(HTTPConstants.COLON_SPACE_BYTES);
        URIEncoder.percentEncode(value, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Encode an HTTP header.
     * <p>
     * {@code <key>: <value>\r\n}.
     *
     * @param out the {@link OutputStream} to write the header to.
     * @param key the header key.
     * @param value the header value.
     * @throws IOException if the stream cannot be written.
     */
    protected static void encodeHeader(OutputStream out, byte[] key, int value) throws IOException {
        // The value is written as decimal text, for example 30 becomes "30" and -1 becomes "-1".
        encodeHeader(out, key, Integer.toString(value));
    }

    /**
     * Returns the calling thread's single shared stream after reset, so anything written to it
     * earlier is discarded. A request built here must be fully written to its channel before the
     * same thread calls this again.
     */
    protected static IBytesOutputStream requestThreadLocalIBytesOutputStream() {
        final IBytesOutputStreamImpl result = REQUEST_THREAD_LOCAL_OUTPUT_STREAM.get();
        result.reset();
        return result;
    }

    /**
     * Writes four single-byte fields in this order: protocol version, request type (connect or
     * reconnect), translated connection type, capabilities. Each serialiseRequest appends its own
     * fields after these four bytes, so this order is the layout.
     */
    private static void writeCommonConnectionData(
        OutputStream out,
        ConnectOrReconnectRequest request,
        ConnectionRequestType connectionRequestType,
        UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

        // Store the client protocol version
        EncodedDataCodec.writeByte(
            out,
            request
                .getProtocolVersion()
                .asByte());

        // Store the connection type (Connect or Reconnect)
        EncodedDataCodec.writeByte(
            out,
            ConnectionRequestType.TYPE_CONVERTER.toByte(connectionRequestType));

        // Store the connection disposition
        EncodedDataCodec.writeByte(
            out,
            InternalConnectionType.TYPE_CONVERTER.toByte(typeTranslation.apply(request.getConnectionType())));

        // Store the client capabilities
        EncodedDataCodec.writeByte(
            out,
            request
                .getCapabilities()
                .asByte());
    }

    /**
     * The version byte is widened to int and written as decimal text through the int overload.
     */
    protected final static void writeProtocolVersionHeader(OutputStream out, ConnectOrReconnectRequest request)
        throws IOException {
        encodeHeader(
            out,
            HTTPConstants.VERSION_HEADER_BYTES,
            request
                .getProtocolVersion()
                .asByte());
    }

    /**
     * Header form of the common data. There is no request-type header. The type header carries the
     * header value of the connection type after typeTranslation.
     */
    protected final static void writeCommonConnectionHeaders(
        OutputStream out,
        ConnectOrReconnectRequest request,
        UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

        // Write version and type fields
        writeProtocolVersionHeader(out, request);

        // Write the disposition of the connection
        encodeHeader(out,
            HTTPConstants.TYPE_HEADER_BYTES,
            typeTranslation.apply(request.getConnectionType()).getHeaderValue());

        // Write the capabilities
        encodeHeader(out,
            HTTPConstants.CAPABILITIES_HEADER_BYTES,
            request.getCapabilities().asByte());
    }

    /**
     * serialiseRequest returns the thread-local stream filled with the binary request.
     * addToHeaders writes nothing unless overridden. addToHeadersLegacyProtocol carries the whole
     * request as headers instead.
     */
    protected interface RequestFormatter<T> {

        IBytesOutputStream serialiseRequest(T request, UnaryOperator<InternalConnectionType> typeTranslation)
            throws IOException;

        default void addToHeaders(OutputStream out, T request) throws IOException { }

        void addToHeadersLegacyProtocol(OutputStream out, T request, UnaryOperator<InternalConnectionType> typeTranslation) throws IOException;

    }

    /**
     * One instance is shared through CONNECTION_FORMATTER, so its credentialsSerialiser is shared
     * by every caller.
     */
    private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {

        private final CredentialsSerialiser credentialsSerialiser = new CredentialsSerialiser();

        @Override
        public IBytesOutputStream serialiseRequest(
            ConnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {
            // After the common bytes the order is: reconnection timeout, principal, credentials,
            // proposed session properties.
            final IBytesOutputStream out = requestThreadLocalIBytesOutputStream();
            writeCommonConnectionData(out, request, ConnectionRequestType.CONNECT, typeTranslation);

            // Store the reconnection timeout
            EncodedDataCodec.writeInt32(out, request.getReconnectionTimeout());

            // Store the principal
            EncodedDataCodec.writeString(out, request.getPrincipal());

            // Store the credentials
            credentialsSerialiser.write(out, request.getCredentials());

            // Store the session properties
            EncodedDataCodec.writeStringMap(out, request.getProposedSessionProperties());

            return out;
        }

        @Override
        public void addToHeadersLegacyProtocol(
            OutputStream out,
            ConnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

            // The principal header is always written. The headers below are conditional apart from
            // the reconnection timeout.
            writeCommonConnectionHeaders(out, request, typeTranslation);

            // Write the principal, percent encoded
            percentEncodeHeader(
                out,
                HTTPConstants.PRINCIPAL_HEADER_BYTES,
                request.getPrincipal());

            // Write the credentials
            if (request.getCredentials().getType() != Credentials.Type.NONE) {
                // The credentials header is left out when the credentials type is NONE.
                encodeHeader(
                    out,
                    HTTPConstants.PASSWORD_HEADER_BYTES,
                    Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
            }

            // Write the session properties if needed
            final Map<String, String> sessionProperties = request.getProposedSessionProperties();
            // The session properties header is left out for an empty map.
            if (!sessionProperties.isEmpty()) {
                percentEncodeHeader(
                    out,
                    HTTPConstants.SESSION_PROPERTIES_HEADER_BYTES,
                    PropertyUtils.mapToString(sessionProperties));
            }

            // Write the reconnection timeout
            encodeHeader(
                out,
                HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES,
                request.getReconnectionTimeout());

            // Write the server UUID, if we have one.
            final String serverUUID = request.getServerUUID();
            // The server UUID header is written only when the request has one.
            if (serverUUID != null) {
                percentEncodeHeader(
                    out,
                    HTTPConstants.SERVER_UUID_HEADER_BYTES,
                    serverUUID);
            }
        }

    }

    private static final class ReconnectionFormatter implements RequestFormatter<ReconnectionRequest> {

        @Override
        public IBytesOutputStream serialiseRequest(
            ReconnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {
            // After the common bytes the order is: session token as text, available client
            // sequence, last server sequence.
            final IBytesOutputStream out = requestThreadLocalIBytesOutputStream();
            writeCommonConnectionData(out, request, ConnectionRequestType.RECONNECT, typeTranslation);

            // Store the session token
            EncodedDataCodec.writeString(out, request.getToken().toString());

            // Store the last available client sequence number
            final int availableClientSequence = request.availableClientSequence();
            EncodedDataCodec.writeInt32(out, availableClientSequence);

            // Store the last server sequence number
            EncodedDataCodec.writeInt32(out, request.lastServerSequence());

            return out;
        }

        @Override
        public void addToHeaders(OutputStream out, ReconnectionRequest request) throws IOException {
            // No cookie line is written when the request has no session cookie. The prefix bytes
            // come before the ASCII-encoded cookie value.
            final String sessionCookie = request.getSessionCookie();
            if (sessionCookie != null) {
                out.write(HTTPConstants.SESSION_COOKIE_PREFIX_BYTES);
                FastEncoder.asciiEncode(sessionCookie, out);
                out.write(HTTPConstants.CRLF);
            }
        }

        @Override
        public void addToHeadersLegacyProtocol(
            OutputStream out,
            ReconnectionRequest request,
            UnaryOperator<InternalConnectionType> typeTranslation) throws IOException {

            writeCommonConnectionHeaders(out, request, typeTranslation);

            // Write the session token,
            out.write(HTTPConstants.SESSION_TOKEN_HEADER_BYTES);
            out.write(HTTPConstants.COLON_SPACE_BYTES);
            // The token goes out as its raw bytes, not through ASCII or percent encoding.
            request.getToken().toBytes().copyTo(out);
            out.write(HTTPConstants.CRLF);

            // Write the last available client sequence number,
            final int availableClientSequence = request.availableClientSequence();
            encodeHeader(
                out,
                HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES,
                availableClientSequence);

            // Write the last server sequence number.
            encodeHeader(
                out,
                HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES,
                request.lastServerSequence());
        }

    }

}
