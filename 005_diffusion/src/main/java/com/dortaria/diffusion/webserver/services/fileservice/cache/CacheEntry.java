package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static data for the file being served by the HTTP server. Statically served files
 * can be cached by the caller.
 */
public abstract class CacheEntry {
    
    // Header line for requests for a not modified static file
    private static final String IF_MODIFIED_SINCE = "if-modified-since";
    private static final ByteBuffer RESPONSE_304_BUFFER;
    static {
        // 40 bytes is room for the 25-byte status line plus the CRLFCRLF terminator.
        RESPONSE_304_BUFFER = ByteBuffer.allocate(40);
        RESPONSE_304_BUFFER.put(CharsetUtils.stringToASCII("HTTP/1.1 304 Not Modified"));
        RESPONSE_304_BUFFER.put(ServerHTTPConstants.CRLFCRLF);
        // After the flip, the limit covers only the written bytes. Readers take their own views,
        // so this shared buffer's position is never moved.
        RESPONSE_304_BUFFER.flip();
    }

    // Pre-computed date formats for parsing
    private static final FastThreadLocal<DateFormat[]> WEB_DATE_PATTERNS = FastThreadLocal.withInitial(() -> {
        // SimpleDateFormat is not thread-safe, so each thread gets its own array. Formats are
        // tried in order, and the first that parses decides the result.
        return new DateFormat[]{
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm z", Locale.ENGLISH),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.ENGLISH),
            new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.ENGLISH),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH),
            new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.ENGLISH),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        };
    });
    
    private final File theFile;
    private final String theMimeType;
    private final long theLastModified;
    private final VirtualHost theVirtualHost;
    
    /**
     * Volatile because request threads write it and the purge task reads it.
     */
    private volatile long theLastTimeAccessed;
    
    /**
     * Constructor.
     * 
     * @param file file.
     * @param mimeType mime type.
     * @param virtualHost virtual host.
     */
    CacheEntry(File file, String mimeType, VirtualHost virtualHost) {
        theFile = file;
        theMimeType = mimeType;
        theVirtualHost = virtualHost;
        // Truncate last modified to the nearest second. We do not want to 
        // compare the millisecond part as we will not send it to the client
        theLastModified = (file.lastModified() / 1000) * 1000;
        // A new entry counts as just accessed, so the next purge does not remove it straight away.
        theLastTimeAccessed = SystemTime.currentTimeMillis();
    }
    
    /**
     * Sets the last time the cache entry was accessed. This is used for the removal of redundant
     * entries.
     */
    void setLastTimeAccessed() {
        theLastTimeAccessed = SystemTime.currentTimeMillis();
    }
    
    /**
     * @return the last time data was obtained from the cache. This is used for 
     * removal of redundant entries.
     */
    long getLastTimeAccessed() {
        return theLastTimeAccessed;
    }

    /**
     * @return the theFile
     */
    File getFile() {
        return theFile;
    }

    /**
     * @return the size of the file.
     */
    long getFileSize() {
        // The length is read from the file system on each call, not fixed when the entry was
        // cached.
        return theFile.length();
    }
    
    /**
     * @return the mimeType
     */
    String getMimeType() {
        return theMimeType;
    }
    
    /**
     * @return the compression threshold.
     */
    int getCompressionThreshold() {
        return theVirtualHost.getCompressionThreshold();
    }
    
    /**
     * @return the virtual host.
     */
    VirtualHost getVirtualHost() {
        return theVirtualHost;
    }
    
    /**
     * @return whether the virtual host minifies content.
     */
    boolean isMinified() {
        return theVirtualHost.isMinify();
    }

    /**
     * Generates the response for this cached resource.
     *
     * @param request the request to generate the response for
     * @param apiRequest the api's request object
     * @param acceptGzip whether the client accepts gzip or not
     * @throws IOException on I/O exception
     */
    public void processRequest(
        InternalHTTPRequest request,
        HTTPRequest apiRequest,
        boolean acceptGzip)
        throws IOException {
        // A 304 is sent only when the header parses and the file is not newer than it. A missing
        // or unparseable header gives a full response.
        if (!isModifiedSince(request, getLastModified())) {
            send304(request);
        } else {
            flushResponse(request, apiRequest, acceptGzip);
        }
    }

    private static boolean isModifiedSince(InternalHTTPRequest request, long timeLastModified) {
        String ifModifiedSince = request.getHeader(IF_MODIFIED_SINCE);
        if (ifModifiedSince != null) {
            for (final DateFormat format : WEB_DATE_PATTERNS.get()) {
                try {
                    final Date ifModifiedSinceDate = format.parse(ifModifiedSince);
                    // The comparison is strict, at second precision. A file modified at
                    // 10:00:00.900, checked against a header of 10:00:00, is not newer and gets a
                    // 304.
                    return timeLastModified > ifModifiedSinceDate.getTime();
                } catch (NumberFormatException | ParseException ignore) {
                    continue;
                }
            }
        }
        // Reached with no header or when no format parsed it, so the resource is treated as
        // modified.
        return true;
    }

    /**
     * Send response status 304, not modified, to the client for the static
     * page. This happens when the user has requested the same version as the
     * cache.
     *
     * @param request request to respond to
     * @throws IOException on I/O exception
     */
    protected static void send304(InternalHTTPRequest request)
        throws IOException {
        // Each call takes its own read-only view, so concurrent requests never share the shared
        // buffer's position or limit.
        final ByteBuffer buffer = RESPONSE_304_BUFFER.asReadOnlyBuffer();
        buffer.rewind();
        request.writeResponse(buffer);
    }

    /**
     * @return whether this cache entry has changed on the file system since it was cached
     */
    boolean hasChanged() {
        // The comparison is at the same second precision as theLastModified, so a change within
        // the same second is not detected.
        return theFile.lastModified() / 1000 * 1000 != theLastModified;
    }

    /**
     * @return the last modified time of the cached resource.
     */
    final long getLastModified() {
        return theLastModified;
    }
    
    /**
     * Flush the response body to the wire.
     * 
     * @param request the original request.
     * @param apiRequest the API request.
     * @param acceptGzip whether the client can accept a gzip payload or not.
     * @throws IOException on I/O exception.
     */
    protected abstract void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip) throws IOException;
}
