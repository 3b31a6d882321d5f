package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.HTTPByteRange;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Holds a fully generated response for an unprocessed file. HEAD and ranged requests build a new
 * response from the kept contents instead.
 */
public class HTMLFileCacheEntry extends CacheEntry {
    private ByteBuffer theResponseBuffer;
    private ByteBuffer theContents;

    /**
     * Constructor.
     *
     * @param file - The file associated with this entry
     * @param contents - The contents of the file
     * @param mimeType - The mime type of the file
     * @param compress - If true then compress if threshold is exceeded.
     * @param virtualHost - The owning virtual host.
     *
     * @throws IOException if the entry could not be created
     */
    public HTMLFileCacheEntry(File file, ByteBuffer contents, String mimeType,
        boolean compress, VirtualHost virtualHost) throws IOException {
        super(file, mimeType, compress, virtualHost);
        processBuffer(contents);
    }

    /**
     * theContents is kept so that HEAD and ranged requests can build their own responses later.
     */
    void processBuffer(ByteBuffer contents) throws IOException {
        HTTPResponse response = new HTTPResponse();
        response.setMimeType(getMimeType());
        response.setLastModifiedDate(getLastModified());
        response.setETag(getETag());

        if (getKey().isGzipCompress() &&
                // Flash content is never compressed.
            !getMimeType().equalsIgnoreCase("application/x-shockwave-flash") &&
            contents.limit() > getCompressionThreshold()) {
            response.setCompressionEnabled(true);
        }

        response.setBody(contents);
        theResponseBuffer = response.generateResponseBuffer();
        theContents = contents;
    }

    @Override
    public void flushResponse(HTTPRequestImpl request) throws IOException, Exception {
        if (!request.isStreaming()) {
            if (request.getMethod().isHead()) {
                // Handle HEAD request
                HTTPResponse response = new HTTPResponse();
                response.setMimeType(getMimeType());
                response.setLastModifiedDate(getLastModified());
                response.setETag(getETag());
                response.setBody(theContents);
                response.setHeadResponse();
                request.writeResponse(response.generateResponseBuffer());
            } else {
                // Get a Read-Only version of the Response Buffer.
                ByteBuffer rdOnly = theResponseBuffer.asReadOnlyBuffer();
                rdOnly.rewind();
                request.writeResponse(rdOnly);
            }
        } else {
            // The range is checked against the current file length, narrowed to int.
            HTTPByteRange range = new HTTPByteRange(request.getRange(), (int)getFile().length());

            // Need to generate response.
            HTTPResponse response = new HTTPResponse();
            response.setMimeType(getMimeType());
            response.setLastModifiedDate(getFile().lastModified());
            response.setContentRange(range);
            // Own view of the kept contents, as the range moves its position and limit.
            response.setBody(theContents.duplicate());

            request.writeResponse(response.generateResponseBuffer());
        }
    }
}
