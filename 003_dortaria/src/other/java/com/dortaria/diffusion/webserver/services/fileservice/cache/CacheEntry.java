package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.utils.MD5Utils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

/**
 * CacheEntry.
 */

public abstract class CacheEntry {

    /** Shared 304 response. */
    final static ByteBuffer RESPONSE_304_BUFFER = ByteBuffer.allocate(40);
    static {
        // Filled once here. send304 hands out read-only views, so this buffer's own position and
        // limit are never moved.
        RESPONSE_304_BUFFER.put(HTTPConstants.HTTP_304_RESPONSE_BYTES);
        RESPONSE_304_BUFFER.put(HTTPConstants.CRLFCRLF);
        RESPONSE_304_BUFFER.flip();
    }

    private final CacheKey key;
    private final File theFile;
    private final String theMimeType;
    private long theLastModified;
    private Object theMutex;
    private final VirtualHost theVirtualHost;
    private String theETag;
    private long theLastTimeAccessed;

    /**
     * Constructor.
     *
     * @param file
     *            file
     * @param mimeType
     * @param gzipCompress
     * @throws IOException
     * @param virtualHost
     *            virtualHost
     */
    CacheEntry(java.io.File file, String mimeType, boolean gzipCompress, VirtualHost virtualHost) throws IOException {
        // The canonical path is used, so different spellings of one file map to the same key.
        key = new CacheKey(file.getCanonicalPath(), gzipCompress);
        theFile = file;
        theMimeType = mimeType;
        theVirtualHost = virtualHost;
        theMutex = new Object();
        // Milliseconds are cut to whole seconds, e.g. 12345678 becomes 12345000. This matches HTTP
        // dates, which carry only seconds, so isModifiedSince and hasChanged compare like with
        // like.
        theLastModified = file.lastModified() / 1000;
        theLastModified *= 1000; // truncate to second boundaries
        theLastTimeAccessed = System.currentTimeMillis();
        // Must come after theLastModified is set, because the tag hashes it.
        processEtag();
    }

    /**
     * setLastTimeAccessed.
     */
    public void setLastTimeAccessed() {
        theLastTimeAccessed = System.currentTimeMillis();
    }

    /**
     * getLastTimeAccessed.
     *
     * @return lastTimeAccessed
     */
    public long getLastTimeAccessed() {
        return theLastTimeAccessed;
    }

    /**
     * processEtag.
     */
    private void processEtag() {
        // 16 bytes holds an MD5 digest; the buffer is first used for the 8-byte modification time.
        final ByteBuffer buf = ByteBuffer.allocate(16);
        final MessageDigest algorithm = MD5Utils.DIGESTS.get();
        try {
            algorithm.update(getFile().getAbsolutePath().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("Encoding UTF-8 not found", e);
        }
        // The tag depends only on the absolute path and the second-truncated time, not on file
        // content.
        buf.putLong(getLastModified());
        buf.flip();
        algorithm.update(buf);

        final byte[] digest = algorithm.digest();
        // Position and limit are reset so all 16 digest bytes fit; only the first 8 are read back.
        buf.position(0);
        buf.limit(buf.capacity());
        buf.put(digest);
        buf.flip();
        final StringBuilder builder = new StringBuilder(10);
        // Hex of the first 8 digest bytes without leading zeros, so the tag is at most 16
        // characters.
        builder.append(Long.toHexString(buf.getLong()));
        theETag = builder.toString();
    }

    /**
     * getETag.
     *
     * @return etag
     */
    String getETag() {
        return theETag;
    }
    /**
     * getFile.
     *
     * @return theFile
     */
    File getFile() {
        return theFile;
    }

    /**
     * getFileSize.
     *
     * @return filesize
     */
    public long getFileSize() {
        return theFile.length();
    }

    /**
     * StaticVirtualHost.
     *
     * @return value
     */
    boolean isStatic() {
        return theVirtualHost.isStatic();
    }

    /**
     * getMimeType.
     *
     * @return mimeType
     */
    public String getMimeType() {
        return theMimeType;
    }

    /**
     * getCompressionThreshold.
     *
     * @return compressionThreshold
     */
    int getCompressionThreshold() {
        return theVirtualHost.getCompressionThreshold();
    }

    /**
     * getVirtualHost.
     *
     * @return virtualhost
     */
    VirtualHost getVirtualHost() {
        return theVirtualHost;
    }

    /**
     * isMinified.
     *
     * @return minified
     */
    boolean isMinified() {
        return theVirtualHost.isMinify();
    }

    /**
     * processRequest.
     *
     * @param request
     * @throws IOException
     * @throws Exception
     */
    public void processRequest(HTTPRequestImpl request) throws IOException, Exception {
        final String requestETag = request.getIfNoneMatch();
        // A matching If-None-Match answers 304 without consulting the date; otherwise the date
        // alone decides.
        if (requestETag != null && requestETag.equals(theETag)) {
            send304(request);
            return;
        }

        if (!request.isModifiedSince(getLastModified())) {
            send304(request);
        } else {
            flushResponse(request);
        }
    }

    /**
     * Writes the full response for this entry, implemented by the concrete
     * CacheEntry subclass.
     */
    public abstract void flushResponse(HTTPRequestImpl request) throws IOException, Exception;

    /**
     * send304.
     *
     * @param request
     * @throws Exception
     * @throws IOException
     */
    private void send304(HTTPRequestImpl request) throws IOException, Exception {
        // Each call gets its own view with its own position, so concurrent 304 replies do not
        // disturb each other.
        final ByteBuffer buffer = RESPONSE_304_BUFFER.asReadOnlyBuffer();
        buffer.rewind();
        request.writeResponse(buffer);
    }

    /**
     * Has the entry changed (has the date on the file been modified)?
     *
     * @return the hasChanged flag.
     */
    public boolean hasChanged() {
        // Truncated the same way as in the constructor, so an edit within the same second is not
        // detected.
        long lastModified = getFile().lastModified() / 1000;
        lastModified *= 1000; // truncate to second boundaries

        return lastModified != theLastModified;
    }

    /**
     * getLastModified.
     *
     * @return lastModified
     */
    long getLastModified() {
        return theLastModified;
    }

    /**
     * readFile.
     *
     * @param buffer
     * @param file
     * @throws IOException
     */
    public static void readFile(ByteBuffer buffer, File file) throws IOException {

        final FileInputStream fis = new FileInputStream(file);

        final FileChannel channel = fis.getChannel();

        try {
            // Reads at most up to the buffer's limit and advances its position by the bytes read.
            channel.read(buffer);
            // Closing the stream also closes its channel. On failure the stream is closed and the
            // same exception rethrown.
            fis.close();

        } catch (IOException e) {
            IOUtils.close(fis);
            throw e;
        }
    }

    /**
     * Get the mutex for this cache entry.
     *
     * @return entry mutex
     */
    Object getMutex() {
        return theMutex;
    }

    /**
     * getKey
     *
     * @return key
     */
    public CacheKey getKey() {
        return key;
    }


}
