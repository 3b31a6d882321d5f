/*
 * Holds one parsed HTTP request (channel, method, URI, version, headers, body and write timeout)
 * and builds the raw byte responses written back on its channel. Fixed responses come from
 * ConstantByteBufferSupplier constants built on first use, while the empty and unknown-session
 * responses are built per call when the request has an origin header, so that the origin can be
 * echoed in Access-Control-Allow-Origin. writeResponse writes with this request's timeout and logs
 * the response headers only after setDebugging(true) and with debug logging on. withWriteTimeout
 * gives a copy that shares every part but the timeout.
 */
package com.dortaria.diffusion.http;

import static com.dortaria.diffusion.http.HTTPConstants.CACHE_CONTROL_CRLF_BYTES;
import static com.dortaria.diffusion.http.HTTPConstants.CONTENT_LENGTH_BYTES;
import static com.dortaria.diffusion.http.HTTPConstants.CRLF;
import static com.dortaria.diffusion.http.HTTPConstants.ZERO_CONTENT_LENGTH_CRLF_BYTES;
import static com.dortaria.diffusion.http.ServerHTTPConstants.ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES;
import static com.dortaria.diffusion.http.ServerHTTPConstants.CONTENT_TYPE_BYTES;
import static com.dortaria.diffusion.http.ServerHTTPConstants.CORS_RESPONSE_ORIGIN_BYTES;
import static com.dortaria.diffusion.http.ServerHTTPConstants.CRLFCRLF;
import static com.dortaria.diffusion.http.ServerHTTPConstants.HTTP_1_0_VERSION;
import static com.dortaria.diffusion.http.ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES;
import static com.dortaria.diffusion.http.ServerHTTPConstants.HTTP_VERSION;
import static com.dortaria.diffusion.utils.CharsetUtils.stringToASCII;
import static com.dortaria.diffusion.utils.FastEncoder.asciiEncode;

import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.bytebuffer.ConstantByteBufferSupplier;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The internal HTTP request.
 */
@NotThreadSafe
final class InternalHTTPRequestImpl implements InternalHTTPRequest {

    /**
     * Bytes for the diffusion reconnect header string.
     */
    private static final byte[] DIFFUSION_RECONNECT_HEADER_CRLF_BYTES = stringToASCII("diffusion-connection: reconnect\r\n");

    /**
     * Bytes for the text plain header string.
     */
    private static final byte[] TEXT_PLAIN_CRLF_BYTES =
        stringToASCII("Content-Type: text/plain\r\n");

    /**
     * Connection header
     */
    private static final String CONNECTION = "connection";

    /**
     * X-Forwarded-For header value.
     */
    private static final String FORWARD_HEADER = "x-forwarded-for";

    /**
     * A {@link ConstantByteBufferSupplier} for Empty Responses.
     */
    private static final ConstantByteBufferSupplier EMPTY_RESPONSE = new ConstantByteBufferSupplier() {

        @Override
        protected ByteBuffer initialiseBuffer() {
            // A capacity of 100 must hold all five parts, or put throws BufferOverflowException.
            ByteBuffer response = ByteBuffer.allocate(100);
            response.put(HTTP_200_RESPONSE_CRLF_BYTES);

            response.put(HTTPConstants.CACHE_CONTROL_CRLF_BYTES);
            response.put(TEXT_PLAIN_CRLF_BYTES);
            response.put(HTTPConstants.ZERO_CONTENT_LENGTH_CRLF_BYTES);
            response.put(CRLF);

            // Flipping sets position 0 and the limit to the bytes written, so readers see only the
            // response and not the unused capacity.
            response.flip();
            return response;
        }
    };

    /**
     * The response for an unrecognised session
     */
    static final ConstantByteBufferSupplier UNKNOWN_SESSION_RESPONSE = new ConstantByteBufferSupplier() {
        
        @Override
        protected ByteBuffer initialiseBuffer() {
            
            // The capacity is 200 rather than 100 because this response also carries the reconnect
            // and expose headers.
            final ByteBuffer response = ByteBuffer.allocate(200);
            response.put(HTTP_200_RESPONSE_CRLF_BYTES);
            response.put(CACHE_CONTROL_CRLF_BYTES);
            response.put(TEXT_PLAIN_CRLF_BYTES);
            // The reconnect header is followed by Access-Control-Expose-Headers naming
            // diffusion-connection, which lets a cross-origin browser script read it.
            response.put(DIFFUSION_RECONNECT_HEADER_CRLF_BYTES);
            response.put(ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
            response.put(ZERO_CONTENT_LENGTH_CRLF_BYTES);
            response.put(CRLF);
            response.flip();
            return response;
        }
    };

    /**
     * HTTP 404 response.
     */
    private static final ConstantByteBufferSupplier HTTP_404_RESPONSE = new ConstantByteBufferSupplier() {

        @Override
        protected ByteBuffer initialiseBuffer() {
            ByteBuffer buffer = ByteBuffer.allocate(200);
            // The body is built first so that its byte count can be written into Content-Length.
            final byte[] body = stringToASCII("<html><head><title>Error 404 NOT_FOUND</title></head><body><h2>HTTP ERROR 404</h2></body></html>");
            buffer.put(stringToASCII("HTTP/1.1 404 Not Found"));
            buffer.put(CRLF);
            buffer.put(CONTENT_TYPE_BYTES);
            buffer.put(stringToASCII("text/html"));
            buffer.put(CRLF);
            // The connection may be kept alive, so the client needs the length to find the end
            buffer.put(CONTENT_LENGTH_BYTES);
            // Content-Length is the decimal text of the body length; the body is ASCII, so its
            // byte count equals its character count.
            buffer.put(stringToASCII(Integer.toString(body.length)));
            // CRLFCRLF ends the Content-Length line and the header block in one step, and the body
            // follows directly.
            buffer.put(CRLFCRLF);
            buffer.put(body);
            buffer.flip();
            return buffer;
        }
    };

    /**
     * HTTP 501 response.
     */
    private static final ConstantByteBufferSupplier HTTP_501_RESPONSE = new ConstantByteBufferSupplier() {

        @Override
        protected ByteBuffer initialiseBuffer() {
            ByteBuffer buffer = ByteBuffer.allocate(100);
            buffer.put(stringToASCII("HTTP/1.1 501 Not Implemented"));
            // The status line is followed by the blank line, so the header block is empty and no
            // body follows.
            buffer.put(CRLFCRLF);
            buffer.flip();
            return buffer;
        }
    };

    /**
     * SLF4J Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InternalHTTPRequestImpl.class);

    /**
     * The Underlying Network Channel.
     */
    private final WritableNetworkChannel theChannel;

    /**
     * The HTTP method.
     */
    private final HTTPMethod theMethod;

    /**
     * The path and query component of the request URI.
     */
    private final InternalURI theURI;

    /**
     * The HTTP headers.
     */
    private final HTTPHeaders theHeaders;

    /**
     * The HTTP version.
     */
    private final String theVersion;

    /**
     * The HTTP body.
     */
    private final byte[] theContent;

    /**
     * The time the request was received at.
     */
    private final long theTimestamp;

    /**
     * The time (ms) after which writes on this request should timeout.
     */
    private final long writeTimeout;

    /**
     * Whether debug logging enabled for this request.
     */
    private boolean thisIsDebugging;

    /**
     * Constructor.
     *
     * @param channel The channel
     * @param method The method
     * @param uri The uri
     * @param version The version
     * @param headers The headers
     * @param content The content
     * @param writeTimeout the time (ms) after which writes on this request
     *     should timeout.
     */
    InternalHTTPRequestImpl(
        WritableNetworkChannel channel,
        HTTPMethod method,
        InternalURI uri,
        String version,
        HTTPHeaders headers,
        byte[] content,
        long writeTimeout) {

        // The timestamp is taken here, so a copy made by withWriteTimeout gets a new timestamp
        // rather than the original's.
        theTimestamp = SystemTime.currentTimeMillis();
        theChannel = channel;
        theMethod = method;
        theURI = uri;
        theVersion = version;
        theHeaders = headers;
        theContent = content;
        this.writeTimeout = writeTimeout;
    }

    /**
     * @param value whether the debugging property for this request is to be enabled.
     */
    @Override
    public void setDebugging(boolean value) {
        // writeResponse is the only method that reads this flag. It is not passed on to copies
        // made by withWriteTimeout.
        thisIsDebugging = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NonBlockingWritableNetworkChannel getNetworkChannel() {
        return theChannel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InternalURI getURI() {
        return theURI;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimestamp() {
        return theTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HTTPMethod getMethod() {
        return theMethod;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRemoteAddress() {
        String forwardedHeader = getHeader(FORWARD_HEADER);
        if (forwardedHeader != null) {
            // Only the first comma-separated entry, trimmed, is used. For example, "a , b" gives
            // "a".
            return forwardedHeader.split(",")[0].trim();
        }
        // With no X-Forwarded-For header, the result is the IP address of the socket peer.
        return theChannel.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HTTPHeaders getHeaders() {
        return theHeaders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader(String key) {
        return theHeaders.find(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBody() {
        return theContent;
    }

     /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKeepAlive() {
        // connValue is null when there is no Connection header.
        String connValue = getHeader(CONNECTION);
        switch (theVersion) {
            case HTTP_VERSION:
                // HTTP/1.1 keeps the connection alive unless the header is "close" in any case. A
                // null header also keeps it alive, since equalsIgnoreCase(null) is false.
                return !"Close".equalsIgnoreCase(connValue);
            case HTTP_1_0_VERSION:
                // HTTP/1.0 closes the connection unless the header is "keep-alive", so a missing
                // header means close.
                return "keep-alive".equalsIgnoreCase(connValue);
            default:
                // Any other version string is treated as keep-alive.
                return true;
        }
    }

    /**
     * @param src A {@link ByteBuffer} to be logged.
     * @return The index (exclusive) of the end of the headers in the response.
     */
    private static int loggedResponseLimit(ByteBuffer src) {
        // Reads the backing array from index 0, so the buffer must be array-backed. The scan
        // covers the whole array, not just the buffer's limit.
        byte[] srcBytes = src.array();

        // The bound of length minus 3 keeps i + 3 inside the array.
        for (int i = 0; i < srcBytes.length - 3; i++) {
            if (srcBytes[i] == '\r' &&
                srcBytes[1 + i] == '\n' &&
                srcBytes[2 + i] == '\r' &&
                srcBytes[3 + i] == '\n') {
                // Returns the index of the first CR of the blank line, so the logged text ends
                // with the last header line.
                return i;
            }
        }
        // With no blank line found, the limit is 0 and an empty string is logged.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeResponse(ByteBuffer buffer) throws IOException {
        // The write happens before logging. The log text comes from the array starting at 0, so it
        // does not depend on the position the write leaves.
        theChannel.write(buffer, writeTimeout);
        // The per-request flag is checked first, so LOG.isDebugEnabled() is only consulted for
        // requests marked for debugging.
        if (thisIsDebugging && LOG.isDebugEnabled()) {
            LOG.debug(
                "HTTP Response for request ['{}'] ",
                CharsetUtils.bytesUTF8ToString(
                    buffer.array(),
                    0,
                    loggedResponseLimit(buffer)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer getEmptyResponse() {
        String origin =
            getHeader(ServerHTTPConstants.CORS_REQUEST_ORIGIN);
        if (origin == null) {
            // With no origin header, the shared constant response is returned.
            return EMPTY_RESPONSE.get();
        } else {
            ByteBuffer response =
                ByteBuffer.allocate(220 + origin.length());
            response.put(HTTP_200_RESPONSE_CRLF_BYTES);
            response.put(CACHE_CONTROL_CRLF_BYTES);
            response.put(TEXT_PLAIN_CRLF_BYTES);
            response.put(CORS_RESPONSE_ORIGIN_BYTES);
            asciiEncode(origin, response);
            response.put(CRLF);
            // The expose header is added only when the request has a "v" header.
            if (getHeader("v") != null) {
                response.put(ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
            }
            response.put(ZERO_CONTENT_LENGTH_CRLF_BYTES);
            response.put(CRLF);
            response.flip();
            return response;
        }
    }

    /**
     * @return The response for an unrecognised session
     */
    @Override
    public ByteBuffer getUnknownSessionResponse() {
        String origin =
            getHeader(ServerHTTPConstants.CORS_REQUEST_ORIGIN);
        if (origin == null) {
            // With no origin header, the shared UNKNOWN_SESSION_RESPONSE is returned.
            return UNKNOWN_SESSION_RESPONSE.get();
        } else {
            final ByteBuffer response =
                ByteBuffer.allocate(230 + origin.length());
            response.put(HTTP_200_RESPONSE_CRLF_BYTES);
            response.put(CACHE_CONTROL_CRLF_BYTES);
            response.put(TEXT_PLAIN_CRLF_BYTES);
            response.put(CORS_RESPONSE_ORIGIN_BYTES);
            asciiEncode(origin, response);
            response.put(CRLF);
            // Unlike the empty response, the reconnect and expose headers are written here whether
            // or not a "v" header is present.
            response.put(DIFFUSION_RECONNECT_HEADER_CRLF_BYTES);
            response.put(ACCESS_CONTROL_EXPOSE_HEADERS_CRLF_BYTES);
            response.put(ZERO_CONTENT_LENGTH_CRLF_BYTES);
            response.put(CRLF);
            response.flip();
            return response;
        }
    }

    /**
     * @return The response for a not found HTTP status response.
     */
    @Override
    public ByteBuffer getNotFoundResponse() {
        // The buffer comes from the supplier and is not built per request.
        return HTTP_404_RESPONSE.get();
    }

    /**
     * @return The response for a not implemented HTTP status response.
     */
    @Override
    public ByteBuffer getNotImplementedResponse() {
        // The bytes are the same constant for every request, since nothing from the request is
        // used.
        return HTTP_501_RESPONSE.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(100);
        result.append(theMethod);
        result.append(' ');
        // Appending the URI uses InternalURI.toString, which replaces the value of any password
        // query parameter with <REMOVED>.
        result.append(theURI);
        result.append(' ');
        result.append(theVersion);
        result.append('\n');
        theHeaders.forEach((k, v) -> {
            result.append(k);
            result.append(" : ");
            // A header named password, in any case, has its value masked so that it never appears
            // in the text.
            if ("password".equalsIgnoreCase(k)) {
                result.append("<REMOVED>");
            }
            else {
                result.append(v);
            }
            result.append('\n');
        });
        return result.toString();
    }

    /**
     * @param key The parameter key
     * @return The named parameter or {@code null} if there isn't one.
     * @throws ParseHTTPException If the parameter fails to decode.
     */
    @Override
    public String getParameter(String key)
        throws ParseHTTPException {
        // Keys match case-insensitively, and the value is percent-decoded; a malformed escape
        // throws ParseHTTPException.
        return theURI.findParameter(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override public int size() {
        // Adds the headers' size() to the body's byte length. The body must not be null here.
        return getHeaders().size() + getBody().length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InternalHTTPRequest withWriteTimeout(long writeTimeout) {
        // The copy shares the channel, URI, headers and body array with this request.
        return new InternalHTTPRequestImpl(theChannel, theMethod,
            theURI, theVersion, theHeaders, theContent, writeTimeout);
    }
}
