package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Represents an HTTP response.
 */
public class HTTPResponse {

    /**
     * Date format used for formatting 'last modified' date.
     */
    private static final FastThreadLocal<DateFormat> MODIFIED_DATE_FORMAT = FastThreadLocal.withInitial(() -> {
        // SimpleDateFormat is not thread-safe, hence one instance per thread. English names and
        // GMT give the HTTP date form, e.g. 0 ms formats as "Thu, 01 Jan 1970 00:00:00 GMT".
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    });

    //cached content for various HTTP response codes
    private static final byte[] HTTP_VERSION_BYTES = CharsetUtils.stringToASCII("HTTP/1.1 ");
    private static final byte[] HTTP_206_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 206 OK\r\n");
    private static final byte[] HTTP_401_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 401 Unauthorized\r\n");
    private static final byte[] HTTP_416_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 416 Requested Range not satisfiable\r\n");

    //common headers
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String TRANSFER_ENCODING_BYTES = "Transfer-Encoding";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ETAG_BYTES = "ETag";
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String CONNECTION = "Connection";

    private int theResponseCode = 200;
    private boolean isCompressionEnabled;
    private boolean isChunkedEncoded;
    private boolean isHeadResponse;
    /**
     * Headers go out in HashMap iteration order, not in the order they were set. Setting a name
     * again replaces its value, so only one Set-Cookie or other repeated header can be sent.
     */
    private final HashMap<String, String> theHeaders;

    private byte[] theBody;

    /**
     * Constructor.
     */
    public HTTPResponse() {
        theHeaders = new HashMap<>(5);
        isCompressionEnabled = false;
        isChunkedEncoded = false;
        isHeadResponse = false;

        theBody = null;

        // Every response starts as text/html until the type is replaced.
        setMimeType("text/html");
    }

    /**
     * @return <code>true</code> if compression is enabled for this response.
     */
    public boolean isCompressionEnabled() {
        return isCompressionEnabled;
    }

    /**
     * Set the Mime type for the response.
     *
     * @param type The Mime Type of the response.
     */
    public void setMimeType(String type) {
        setHeader("Content-Type", type);
    }

    /**
     * Set the response code for the response.
     *
     * @param responseCode The response code of the response.
     */
    public void setResponseCode(int responseCode) {
        theResponseCode = responseCode;
    }

    /**
     * Mark this response as a HEAD response.
     */
    public void setHeadResponse() {
        isHeadResponse = true;
    }

    /**
     * Enable compression for this response.
     *
     * @param enabled {@code true} to enable compression
     */
    public void setCompressionEnabled(boolean enabled) {
        // Keeps the compression flag and the Content-Encoding header in step. Setting that header
        // directly does not change the flag.
        isCompressionEnabled = enabled;
        if (enabled) {
            setHeader(CONTENT_ENCODING, "gzip");
        } else {
            removeHeader(CONTENT_ENCODING);
        }
    }

    /**
     * Set the Last-Modified header.
     *
     * @param date The last modified date in milliseconds.
     */
    public void setLastModifiedDate(long date) {
        setHeader(LAST_MODIFIED, MODIFIED_DATE_FORMAT.get().format(date));
    }

    /**
     * Add (or modify) a custom HTTP header.
     *
     * @param aHeader The header name.
     * @param aValue The header value.
     */
    public void setHeader(String aHeader, String aValue) {
        theHeaders.put(aHeader, aValue);
    }

    /**
     * Remove a custom HTTP header.
     *
     * @param aHeader The header name.
     * @return removed value
     */
    public String removeHeader(String aHeader) {
        return theHeaders.remove(aHeader);
    }

    /**
     * Set the e-Tag of the requested resource
     *
     * @param etag
     */
    public void setETag(String etag) {
        setHeader(ETAG_BYTES, etag);
    }

    /**
     * @return The map of http headers.
     */
    public HashMap<String, String> getHeaders() {
        return theHeaders;
    }

    public void setConnectionKeepAlive() {
        setHeader(CONNECTION, "Keep-Alive");
    }

    public void setConnectionClose() {
        setHeader(CONNECTION, "close");
    }

    public void setNoCache() {
        setHeader(CACHE_CONTROL, "no-store, no-cache");
    }

    /**
     * Request that the response data is chunked encoded.
     */
    public void setChunkedEncoding() {
        setHeader(TRANSFER_ENCODING_BYTES , "chunked");
        isChunkedEncoded = true;
    }

    /**
     * Set a cookie for the response.
     *
     * @param token The cookie data.
     */
    public void setCookie(String token) {
        setHeader(SET_COOKIE_HEADER, token);
    }

    /**
     * Set the response CORS origin header.
     *
     * @param aOrigin The CORS origin.
     */
    public void setCorsResponseOrigin(String aOrigin) {
        setHeader("Access-Control-Allow-Origin", aOrigin);
    }

    /**
     * Replaced in generateResponseBuffer unless the body is present, uncompressed and chunked.
     */
    public void setContentLength(int length) {
        setHeader(CONTENT_LENGTH, Integer.toString(length));
    }

    /**
     * Each header is written as name:value with no space, UTF-8 encoded, and a blank line ends the
     * block.
     */
    private void writeHeaders(IBytesOutputStream out) {
        if (theResponseCode == 200) {
            out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 206) {
            out.write(HTTP_206_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 401) {
            out.write(HTTP_401_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 416) {
            out.write(HTTP_416_RESPONSE_CRLF_BYTES);
        } else {
            // Codes without a cached line get no reason phrase, e.g. 404 writes "HTTP/1.1
            // 404\r\n".
            out.write(HTTP_VERSION_BYTES);
            out.asciiEncode(Integer.toString(theResponseCode));
            out.write(HTTPConstants.CRLF);
        }
        for (final Map.Entry<String, String> entry : theHeaders.entrySet()) {
            out.utf8Encode(entry.getKey());
            out.write(':');
            out.utf8Encode(entry.getValue());
            out.write(HTTPConstants.CRLF);
        }
        out.write(HTTPConstants.CRLF);
    }

    /**
     * The target buffer must have room for the whole response, or ByteBuffer.put throws
     * BufferOverflowException.
     */
    public void populateResponseBuffer(ByteBuffer buffer) throws IOException {
        ByteBuffer result = generateResponseBuffer();
        buffer.put(result);
    }

    /**
     * Content-Length is fixed before the headers are written: 0 with no body, the gzip size when
     * compressing, the raw size otherwise. Compression is checked before chunking, so compressed
     * content is never chunk-framed.
     */
    public ByteBuffer generateResponseBuffer() throws IOException {
        IBytesOutputStream compressedContent = null;
        if (theBody == null) {
            setContentLength(0);
        } else if (isCompressionEnabled) {
            compressedContent = new IBytesOutputStreamImpl(theBody.length);
            // The stream must be closed before its length is read, because closing writes the gzip
            // trailer.
            try (GZIPOutputStream zout = new GZIPOutputStream(
                    compressedContent)) {
                zout.write(theBody);
            }
            setContentLength(compressedContent.length());
            removeHeader(TRANSFER_ENCODING_BYTES);
        } else if (!isChunkedEncoded) {
            setContentLength(theBody.length);
        }

        // The bytes are copied into a newly allocated buffer below, so the returned buffer shares
        // no storage with this stream.
        final IBytesOutputStream response = IBytesOutputStreamImpl.forThread();

        writeHeaders(response);
        // A HEAD response keeps the Content-Length of the body but sends no body bytes.
        if (theBody != null && !isHeadResponse) {
            if (compressedContent != null) {
                compressedContent.copyTo(response);
            } else {
                if (isChunkedEncoded) {
                    // The whole body goes out as one chunk: hex size, CRLF, data, CRLF. E.g. 300
                    // bytes gives "12c". No terminating zero-length chunk is written here.
                    response.asciiEncode(Integer.toHexString(theBody.length));
                    response.write(HTTPConstants.CRLF);
                }
                response.write(theBody);
                if (isChunkedEncoded) {
                    response.write(HTTPConstants.CRLF);
                }
            }
        }

        final ByteBuffer responseBuffer = ByteBuffer.allocate(response.length());

        response.copyTo(responseBuffer);
        // Sets position 0 and limit to the written length, ready for reading.
        responseBuffer.flip();

        return responseBuffer;
    }

    /**
     * Set the body data from the remaining bytes of a buffer.
     *
     * @param bb The buffer.
     */
    public void setBody(ByteBuffer bb) {
        // Copies the remaining bytes and leaves the source buffer's position at its limit.
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);

        this.theBody = bytes;
    }

    /**
     * Set the body data from an array of bytes.
     *
     * @param aBuffer The buffer.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setBody(byte[] aBuffer) {
        // Keeps the caller's array itself, so later changes to it appear in the response.
        this.theBody = aBuffer;
    }
}
