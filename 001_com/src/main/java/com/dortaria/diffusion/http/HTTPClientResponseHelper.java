/*
 * Writes an HTTP 200 response into a caller-supplied buffer, with cache-control, content type
 * (text/plain unless changed) and content length headers, and gzip-compresses the body when
 * compression is enabled.
 */
package com.dortaria.diffusion.http;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A helper for writing out client responses.
 *
 */
public class HTTPClientResponseHelper extends HTTPResponseHelper {
    /**
     * The buffer to write the response to
     */
    private final ByteBuffer theOutputBuffer;

    /**
     * Create the helper
     */
    public HTTPClientResponseHelper(final ByteBuffer anOutputBuffer) {
        theOutputBuffer = anOutputBuffer;

        setMimeType("text/plain");
    }

    @Override
    public void setContent(final ByteBuffer inContent) throws IOException {
        // The output buffer must have room for all headers and the body, or ByteBuffer.put throws
        // BufferOverflowException.
        theOutputBuffer.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);
        theOutputBuffer.put(HTTPConstants.CRLF);
        theOutputBuffer.put(HTTPConstants.CACHE_CONTROL_BYTES);
        theOutputBuffer.put(HTTPConstants.CRLF);
        theOutputBuffer.put(HTTPConstants.CONTENT_TYPE_BYTES);
        theOutputBuffer.put(theMimeType.getBytes());
        theOutputBuffer.put(HTTPConstants.CRLF);

        // The length header gives the compressed byte count and the body is copied from the
        // compressor's array; the reset then clears the compressor for its next use.
        if (isCompressionEnabled) {
            final HTMLCompressor compressor = theCompressors.get();
            final int compressedBytes = compressor.compress(inContent);

            theOutputBuffer.put(HTTPConstants.GZIP_CONTENT_ENCODING);
            theOutputBuffer.put(HTTPConstants.CRLF);

            theOutputBuffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            theOutputBuffer.put(Integer.toString(compressedBytes).getBytes());
            theOutputBuffer.put(HTTPConstants.CRLFCRLF);

            theOutputBuffer.put(compressor.getCompressedBytes(), 0,
                    compressedBytes);

            compressor.reset();
        } else {
            theOutputBuffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            // The length comes from limit, not remaining, so the content is expected to start at
            // position 0; 120-byte content gives "120".
            theOutputBuffer.put(Integer.toString(inContent.limit()).getBytes());
            theOutputBuffer.put(HTTPConstants.CRLFCRLF);

            theOutputBuffer.put(inContent);
        }
    }
}
