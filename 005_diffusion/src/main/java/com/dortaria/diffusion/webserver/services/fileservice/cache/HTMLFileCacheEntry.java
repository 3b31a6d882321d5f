package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes available content buffers that may be written to a client connection to fulfil
 * an HTTP request for a static resource.
 */
public final class HTMLFileCacheEntry extends StaticContentCacheEntry {

    // Non-gzip response buffer.
    private final ByteBuffer theResponseBuffer;
    /**
     * Null when the body is no larger than the compression threshold. Such bodies are always sent
     * uncompressed.
     */
    private final ByteBuffer theGzipedResponseBuffer;
    private final byte[] theContents;
    
    /**
     * Cache an entry from a byte array.
     *
     * @param file               File associated with the cache entry.
     * @param contents           The HTTP response body.
     * @param mimeType           The mime type of the response.
     * @param virtualHost        The virtual host under which the resource is being served.
     * @throws IOException if generating the response buffer fails
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public HTMLFileCacheEntry(File file, byte[] contents, String mimeType, VirtualHost virtualHost) throws IOException {
        // The ETag is the Base64 MD5 of the body, so identical content gets the same ETag whatever
        // the file.
        super(file, mimeType, virtualHost, calculateEtag(contents));
        // The caller's array is stored, not copied. It must not change afterwards, since HEAD
        // responses are rebuilt from it.
        theContents = contents;
        final HTTPResponse response = createResponse();
        // The plain buffer must be generated before compression is enabled on this same response.
        // Otherwise both buffers would be compressed.
        theResponseBuffer = response.generateResponseBuffer();
        // With a threshold of 1024, a 1024-byte body gets no gzip buffer and a 1025-byte body
        // does.
        if (contents.length > getCompressionThreshold()) {
            response.setCompressionEnabled(true);
            // The plain generation consumed the body buffer, so the body is set again to compress it.
            response.setBody(contents);
            theGzipedResponseBuffer = response.generateResponseBuffer();    
        } else {
            theGzipedResponseBuffer = null;
        }
    }

    /**
     * Flushes the response for this static cache entry to the client.
     *
     * @param request request
     * @param apiRequst api request
     * @param acceptGzip whether gzip responses are supported by the client
     * @throws IOException on I/O exception
     */
    @Override
    protected void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequst, boolean acceptGzip) throws IOException {
        // HEAD responses are built afresh on every request, not taken from the cached buffers.
        if (request.getMethod() == HTTPMethod.HEAD) {
            // Don't send the body, just the headers.
            final HTTPResponse response = createResponse();
            response.setHeadResponse();
            request.writeResponse(response.generateResponseBuffer());
        } else if (theGzipedResponseBuffer != null && acceptGzip) {
            // write gzip response buffer.
            final ByteBuffer readOnly = theGzipedResponseBuffer.asReadOnlyBuffer();
            // A private read-only view leaves the shared buffer untouched for concurrent requests.
            readOnly.rewind();
            request.writeResponse(readOnly);
        } else {
            // write non-gzip response buffer.
            final ByteBuffer readOnly = theResponseBuffer.asReadOnlyBuffer();
            readOnly.rewind();
            request.writeResponse(readOnly);
        }
    }
    
    
    /**
     * Create an HTTP response.
     * 
     * @return an HTTP response.
     */
    private HTTPResponse createResponse() {
        final HTTPResponse response = new HTTPResponse();
        response.setMimeType(getMimeType());
        response.setLastModifiedDate(getLastModified());
        response.setETag(getETag());
        response.setBody(theContents);
        return response;
    }
    
    /**
     * @param contents byte content.
     * @return MD5 hash value.
     */
    private static String calculateEtag(byte[] contents) {
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
        md5.update(contents);
        
        return Base64.encode(md5.digest());
    }
}
