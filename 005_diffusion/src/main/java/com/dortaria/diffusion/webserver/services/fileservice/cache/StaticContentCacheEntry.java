package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;

/**
 * Parent for cache entries for static content.
 * Handles the etag header common to all.
 */
abstract class StaticContentCacheEntry extends CacheEntry {

    // Header line for requests for a not modified static file
    private static final String IF_NONE_MATCH = "if-none-match";

    /**
     * Fixed at construction and compared as-is with If-None-Match.
     */
    private final String etag;

    /**
     * @param file        File associated with the cache entry.
     * @param mimeType    Associate mime type.
     * @param virtualHost Associated virtual host.
     * @param etag        etag for content.
     */
    StaticContentCacheEntry(File file, String mimeType, VirtualHost virtualHost, String etag) {
        super(file, mimeType, virtualHost);
        this.etag = etag;
    }

    /**
     * @return the calculated etag for the cache entry.
     */
    protected String getETag() {
        return etag;
    }

    /**
     * Respond to a request for the static resource.
     * offering a 304 response if the caches etag matches the requests
     * if-none-match header.
     *
     * @param request  request from client.
     * @param apiRequest API request.
     * @param acceptGzip whether client can accept gzip.
     * @throws IOException on I/O error.
     */
    @Override
    public void processRequest(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip) 
      throws IOException {
        // If-None-Match takes precedence. When it is present, If-Modified-Since is never
        // consulted.
        final String ifNoneMatch = request.getHeader(IF_NONE_MATCH);
        if (ifNoneMatch != null) {
            // This is an exact string comparison. A quoted value, a list or "*" does not match and
            // gets the full response.
            if (etag.equals(ifNoneMatch)) {
                send304(request);
            } else {
                flushResponse(request, apiRequest, acceptGzip);
            }
        } else {
            // try last modified
            super.processRequest(request, apiRequest, acceptGzip);
        }
    }
}
