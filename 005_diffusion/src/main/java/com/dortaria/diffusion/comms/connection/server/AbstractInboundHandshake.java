package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.response.ConnectionResponseSerialiser;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The base class for all classes that carry out the handshake with an inbound connection.
 *
 */
public abstract class AbstractInboundHandshake extends InboundHandshakeCompletableFuture {

    /**
     * Each thread gets one reusable buffer, and it is reset on every fetch. The plain-response
     * buffer is separate so formatPlainResponse can be called while this one is being filled on
     * the same thread. A shared buffer would be reset underneath the outer response.
     */
    private static final FastThreadLocal<IBytesOutputStreamImpl> RESPONSE_OUTPUT_STREAM =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    private static final FastThreadLocal<IBytesOutputStreamImpl> PLAIN_RESPONSE_OUTPUT_STREAM =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    private static IBytesOutputStreamImpl responseThreadLocalIBytesOutputStream() {
        final IBytesOutputStreamImpl result = RESPONSE_OUTPUT_STREAM.get();
        // Discards whatever the previous call on this thread left in the buffer.
        result.reset();

        return result;
    }

    private static IBytesOutputStreamImpl plainResponseIBytesOutputStream() {
        final IBytesOutputStreamImpl result = PLAIN_RESPONSE_OUTPUT_STREAM.get();
        result.reset();

        return result;
    }

    /**
     * The header bytes are encoded to ASCII once. Together with the session id they produce
     * "Set-Cookie: session=<id>; HttpOnly\r\n".
     */
    private static final byte[] SET_COOKIE_HEADER =
        CharsetUtils.stringToASCII("Set-Cookie: session=");

    private static final byte[] HTTP_ONLY_CRLF_BYTES =
        CharsetUtils.stringToASCII("; HttpOnly\r\n");

    /**
     * Provides serialization of a connection response.
     */
    private static final ConnectionResponseSerialiser RESPONSE_SERIALISER =
        new ConnectionResponseSerialiser();

    private final boolean isCookieDisabled;
    private final int requestBytes;

    /**
     * Constructor.
     *
     * @param isCookieDisabled
     */
    protected AbstractInboundHandshake(ByteSink channel, boolean isCookieDisabled, long writeTimeout, int requestBytes) {
        super(channel, writeTimeout);
        this.isCookieDisabled = isCookieDisabled;
        this.requestBytes = requestBytes;
    }

    /**
     * Format a response to the connection request.
     *
     * @param response
     * @return The completed response as a ByteBuffer ready for reading
     */
    @Override
    public final ByteBuffer formatResponse(ConnectionResponse response) {
        final IBytesOutputStream formatted = responseThreadLocalIBytesOutputStream();

        formatResponse(formatted, response);

        // The content is copied into a fresh buffer because the thread-local stream is reused by
        // the next call on this thread. flip leaves position 0 and limit equal to the length,
        // ready for reading.
        final ByteBuffer bb = ByteBuffer.allocate(formatted.length());
        formatted.copyTo(bb);
        bb.flip();

        return bb;
    }

    /**
     * Format a response to the connection request.
     *
     * @param out the output stream to write to
     * @param response
     */
    protected abstract void formatResponse(IBytesOutputStream out, ConnectionResponse response);

    /**
     * Format a response without any metadata - just the response.
     *
     * @param response
     * @return a thread local output stream holding the serialised response
     */
    protected static final IBytesOutputStream formatPlainResponse(ConnectionResponse response)
    throws IOException {
        // The returned stream is thread-local. The caller must consume it before the next
        // formatPlainResponse call on the same thread, which resets it.
        final IBytesOutputStream out = plainResponseIBytesOutputStream();

        RESPONSE_SERIALISER.write(out, response);

        return out;
    }

    /**
     * Set the session cookie header, optionally with httpOnly.
     *
     * @param response to what we have a session for
     * @param out Output stream we can write into.
     * @throws IOException Error writing to stream.
     */
    protected final void setCookieHeader(final ConnectionResponse response, final OutputStream out)
    throws IOException {
        final InternalSessionId sessionId = response.getSessionId();
        // No cookie header is written when there is no session id, as for a failed connection, or
        // when cookies are disabled.
        if (sessionId != null) {
            if (!isCookieDisabled) {
                out.write(SET_COOKIE_HEADER);
                FastEncoder.asciiEncode(sessionId.toString(), out);
                out.write(HTTP_ONLY_CRLF_BYTES);
            }
        }
    }

    @Override
    public int getRequestBytes() {
        return requestBytes;
    }
}
