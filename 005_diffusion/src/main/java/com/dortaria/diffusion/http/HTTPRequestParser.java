package com.dortaria.diffusion.http;

import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.http.ChunkUtils;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.ToIntFunction;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Parser for HTTP requests.
 */
@ThreadSafe
public final class HTTPRequestParser {
    private static final String CONTENT_LENGTH = "content-length";
    private static final String TRANSFER_ENCODING = "transfer-encoding";
    private static final String CHUNKED = "chunked";
    /**
     * One array is shared by every request with no body; an empty array has nothing to modify.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private HTTPRequestParser() {
    }

    /**
     * Create a request from the header and rest of the data.
     *
     * @param networkChannel the channel from which the request was read
     * @param maximumContentLength function to determine the maximum allowable length content for the request uri.
     * @param headers HTTP headers
     * @param buffer contains rest of request (body, if any)
     * @param writeTimeout the timeout for writing response
     * @return a request, if possible
     * @throws IOException bad request format
     */
    public static InternalHTTPRequest parseHTTPRequest(
        WritableNetworkChannel networkChannel,
        ToIntFunction<InternalURI> maximumContentLength,
        HTTPHeaders headers,
        ByteBuffer buffer,
        long writeTimeout) throws IOException {

        RequestLine requestLine = new RequestLine(headers.getFirstLine());
        InternalURI target = requestLine.getTarget();
        byte[] content;

        // Transfer-encoding is checked first, so when it is present any content-length header is
        // ignored.
        if (isChunkEncoded(headers)) {
            // Chunk encoded data. Walk the chunks to determine the length
            // required to hold the data. Then walk again to copy it in to the
            // target array. Bail out if we can't fill either of these during
            // this read.

            int start = buffer.position();
            // The first pass only sums chunk lengths and checks the maximum after each chunk. An
            // oversized body is rejected before any array is allocated.
            Integer length = parseChunkEncodedBuffer(
                buffer,
                0,
                (t, b) -> {
                    int newLength = t + b.remaining();
                    checkContentLength(maximumContentLength.applyAsInt(target), newLength);
                    return newLength;
                });

            // The first pass has already moved the position to the limit.
            if (length == null) {
                // Incomplete, wait until more data arrives
                //
                return null;
            }

            // Rewind so the second pass walks the same chunks from the start.
            buffer.position(start);
            content = new byte[length];
            // The second pass reads the same bytes the first pass completed on, so its return
            // value is not needed.
            parseChunkEncodedBuffer(
                buffer,
                0,
                (t, b) -> {
                    int chunkLength = b.remaining();
                    // The limit is narrowed to the chunk end, so remaining() is exactly this
                    // chunk's length.
                    buffer.get(content, t, chunkLength);
                    return t + chunkLength;
                }
            );
        }
        else {
            String contentLength = headers.find(CONTENT_LENGTH);

            if (contentLength != null) {
                int length;
                try {
                    length = Integer.parseInt(contentLength);
                }
                catch (NumberFormatException e) {
                    throw new ParseHTTPException("Bad content length");
                }

                // A negative value parses but is rejected here, so "-1" fails like any non-number.
                if (length < 0) {
                    throw new ParseHTTPException("Bad content length");
                }

                // The declared length is checked before waiting for the body, so an oversized
                // request fails at once.
                checkContentLength(maximumContentLength.applyAsInt(target), length);

                if (buffer.remaining() < length) {
                    // Incomplete, wait until more data arrives
                    //
                    buffer.position(buffer.limit());
                    return null;
                }

                content = new byte[length];
                // Reads exactly length bytes; any bytes after the body stay in the buffer.
                buffer.get(content);
            }
            else {
                // With neither chunking nor content-length, the body is treated as empty.
                content = EMPTY_BYTES;
            }
        }

        return new InternalHTTPRequestImpl(
            networkChannel,
            requestLine.getMethod(),
            target,
            requestLine.getVersion(),
            headers,
            content,
            writeTimeout
        );
    }

    private static void checkContentLength(int maximumContentLength, int length) throws MaxMessageSizeException {
        if (length > maximumContentLength) {
            throw MaxMessageSizeException.logWithoutStackTrace(
                "Content length too long as either defined by max-inbound-request-size or max-message-size"
            );
        }

    }

    /**
     * Determine if the HTTP headers indicate the buffer that follows
     * contains chunk encoded data.
     *
     * <p>If transfer encoded headers are present, then but they specified a
     * transfer encoding other than <code>chunked</code>, an IOException will
     * be thrown.
     *
     * @param headers to check
     * @return true if chunk encoded
     * @throws IOException thrown if encoding specified but not recognized
     */
    private static boolean isChunkEncoded(HTTPHeaders headers) throws IOException {
        String transferEncoding = headers.find(TRANSFER_ENCODING);

        if (transferEncoding == null) {
            return false;
        }

        // The match is exact and case sensitive, so "Chunked" or "gzip, chunked" is rejected.
        if (CHUNKED.equals(transferEncoding)) {
            return true;
        }

        throw new ParseHTTPException("Unsupported transfer encoding: " + transferEncoding);
    }

    /**
     * Accumulates the value of a parse by visiting each chunk in an encoded buffer.
     *
     * <p>Walks the chunks to produce a covariant value. Anything that wants to
     * visit each chunk in turn can use this method.
     *
     * <p>At the end of this call, the input buffer will have advanced past the
     * whole data.
     *
     * @param buffer containing chunk encoded data
     * @param initial the initial value to start the accumulation from
     * @param accumulate the function to apply to each chunk when parsing. The state returned from the function is passed
     *  to the next chunk.
     * @param <T> the state to accumulate
     * @return the computed state of the parse, or <code>null</code> if the
     *         parse is incomplete
     * @throws IOException the data is not correctly encoded
     */
    static <T> T parseChunkEncodedBuffer(
            ByteBuffer buffer,
            T initial,
            ChunkAccumulator<T> accumulate) throws IOException {

        T state = initial;

        // The loop exits only on a terminating CRLF, a malformed chunk, or incomplete data.
        for (;;) {
            int cs = ChunkUtils.readChunkSize(buffer);

            // There must be room for the data plus the CRLF after it, plus two bytes for the
            // terminator check. A chunk of 5 needs 9 bytes remaining. The zero-size last chunk
            // needs only its final CRLF.
            if (cs == -1 || cs + (cs == 0 ? 2 : 4) > buffer.remaining()) {
                // Incomplete, wait until more data arrives
                //
                break;
            }

            int limit = buffer.limit();
            int endOfChunk = buffer.position() + cs;
            // Narrow the limit so the accumulator sees only this chunk.
            buffer.limit(endOfChunk);
            state = accumulate.apply(state, buffer);

            // Reset the position to the chunk end however much the accumulator read.
            buffer.position(endOfChunk);
            buffer.limit(limit);

            if (!consumeCRLF(buffer)) {
                throw new ParseHTTPException(
                    "Malformed chunked encoding: expected CRLF");
            }

            // The zero-size last chunk, or a second CRLF, ends the encoded data
            if (cs == 0 || consumeCRLF(buffer)) {
                return state;
            }
        }

        // The data is incomplete. Mark all remaining input as consumed.
        buffer.position(buffer.limit());
        return null;
    }

    private static boolean consumeCRLF(ByteBuffer buffer) {
        int p = buffer.position();
        // Absolute gets leave the position unchanged; it moves only on a match. The cs + 4 check
        // guarantees both bytes exist.
        if (buffer.get(p) == '\r' &&
            buffer.get(p + 1) == '\n') {

            buffer.position(p + 2);
            return true;
        }
        else {
            return false;
        }
    }

    @FunctionalInterface
    interface ChunkAccumulator<T> {
        T apply(T state, ByteBuffer chunk) throws IOException;
    }

    @Immutable
    private static final class RequestLine {
        private final HTTPMethod method;
        private final InternalURI target;
        private final String version;

        RequestLine(String statusLine) throws ParseHTTPException {
            int endOfMethod = statusLine.indexOf(' ');

            // The method token must be 3 to 10 characters long: "GET" gives 3 and "PROPPATCH"
            // gives 9. A line with no space gives -1 and is rejected.
            if (endOfMethod < 3 || endOfMethod > 10) {
                throw new ParseHTTPException("Invalid HTTP method");
            }

            this.method = HTTPMethod.parse(statusLine.substring(0, endOfMethod));

            int startOfTarget = endOfMethod + 1;
            int endOfTarget = statusLine.indexOf(' ', startOfTarget);
            // Rejects an empty target, and also a missing second space, since indexOf then returns
            // -1.
            if (endOfTarget < startOfTarget + 1) {
                throw new ParseHTTPException("Invalid URI");
            }

            this.target = InternalURI.parseURI(statusLine, startOfTarget, endOfTarget);
            this.version = statusLine.substring(endOfTarget + 1);

            // The version must match exactly; any trailing characters or other versions are
            // rejected.
            if (!"HTTP/1.1".equals(version) && !"HTTP/1.0".equals(version)) {
                throw new ParseHTTPException("Unsupported version [" + version + "]");
            }
        }

        HTTPMethod getMethod() {
            return method;
        }

        InternalURI getTarget() {
            return target;
        }

        String getVersion() {
            return version;
        }
    }
}
