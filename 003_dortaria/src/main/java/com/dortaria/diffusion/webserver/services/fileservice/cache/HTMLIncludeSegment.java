/*
 * Lets a page pull in another file by parsing it as a nested DHTMLFileCacheEntry, so tags inside
 * the included file are resolved too. Its output is written inline into the parent's stream, and a
 * change to the included file or its nested segments makes the parent report a change.
 */
package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLIncludeSegment extends HTMLSegment {
    private static final Logger LOG = LoggerFactory.getLogger(HTMLIncludeSegment.class);

    // register a cache dhtml entry which allows us to update particular segments as required
    private DHTMLFileCacheEntry theCacheEntry;

    /**
     * Compression is off because only the segment bytes are used, never the nested entry's
     * response; an IOException here reaches parseIncludeSegment, which logs it and leaves the tag
     * as static text.
     */
    HTMLIncludeSegment(File includeFile, String mimeType, CharSequence sequence, VirtualHost virtualHost) throws IOException {
        theCacheEntry = new DHTMLFileCacheEntry (includeFile, mimeType, sequence, false, virtualHost);
    }

    @Override
    void populateBuffer(ByteArrayOutputStream baos, HTTPRequestImpl request) {
        try {
            // Writes only the nested segments, bypassing the nested entry's headers, minifying and
            // compression; on failure, bytes already written stay in the parent's stream.
            theCacheEntry.getSegmentData(baos, request);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WEBSERVER_CACHE_INCLUDESEGMENT_UNABLE_TO_POPULATE_BUFFER"),
                    theCacheEntry.getFile().getName());
            }
        }
    }

    @Override
    boolean hasChanged() {
        return theCacheEntry.hasChanged();
    }
}
