package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cache entry for static file using {@link MappedByteBuffer}s.
 */
public final class HTMLMappedFileCacheEntry extends StaticContentCacheEntry {

    /**
     * One formatter per thread because SimpleDateFormat is not thread-safe. It is fixed to GMT for
     * HTTP dates.
     */
    private static final FastThreadLocal<DateFormat> MODIFIED_DATE_FORMAT =
                                        FastThreadLocal.withInitial(() -> {
                                                         final DateFormat formatter =
                                            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                                                         formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                         return formatter;
                                                     });
    private static final byte[] ETAG_BYTES = CharsetUtils.stringToASCII("ETag: ");
    private static final byte[] LAST_MODIFIED_BYTES = CharsetUtils.stringToASCII("Last-Modified: ");
    private static final byte[] CONTENT_TYPE_BYTES = CharsetUtils.stringToASCII("Content-Type: ");
    private final ByteBuffer content; // Must be a read-only buffer

    /**
     * @param file               File associated with the cache entry.
     * @param mimeType           Mime Type of file.
     * @param virtualHost        Associated virtual host.
     * @return an initialised cache entry.
     * @throws IOException if an I/O error occurs.
     */
    public static HTMLMappedFileCacheEntry create(File file, String mimeType, VirtualHost virtualHost)
        throws IOException {
        final MappedByteBuffer content;
        // The mapping stays valid after the channel closes, so the channel is closed straight
        // after mapping.
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            // The mapped size is fixed at the file length at this moment.
            content = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        }
        return new HTMLMappedFileCacheEntry(file, mimeType, virtualHost, content);
    }

    /**
     * @param file               File associated with the cache entry.
     * @param mimeType           Mime Type of file.
     * @param virtualHost        Associated virtual host.
     * @param content            Content of the file.
     */
    private HTMLMappedFileCacheEntry(File file, String mimeType, VirtualHost virtualHost,
                                        ByteBuffer content) {
        // Computing the ETag reads the buffer to its limit, leaving its position there.
        // flushResponse resets it on its own view.
        super(file, mimeType, virtualHost, calculateEtag(content));
        this.content = content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip) 
      throws IOException {
        final ByteBuffer readOnlyBody = this.content.asReadOnlyBuffer();
        // The position is reset because the ETag calculation left the mapped buffer's position at
        // its limit.
        readOnlyBody.position(0);
        // The limit is the file's length when mapped, or its length now if it shrank since: bytes
        // past the end of a file cut short in place can not be read through the mapping.
        readOnlyBody.limit((int) Math.min(readOnlyBody.capacity(), getFile().length()));

        // Headers and body go out as two writes. Content-Length comes from the body bytes actually
        // sent.
        request.writeResponse(responseHeaders(readOnlyBody.remaining()));
        request.writeResponse(readOnlyBody);
    }

    /**
     * Always a full 200 response: acceptGzip and HEAD requests get no special handling on this
     * path.
     */
    private ByteBuffer responseHeaders(int length) {
        // The stream is per thread, so its bytes are copied into a buffer of their own before
        // returning.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        writeHeader(out, HTTPConstants.CONTENT_LENGTH_BYTES, Integer.toString(length));
        writeHeader(out, CONTENT_TYPE_BYTES, getMimeType());
        writeHeader(out, LAST_MODIFIED_BYTES, MODIFIED_DATE_FORMAT.get().format(getLastModified()));
        writeHeader(out, ETAG_BYTES, getETag());
        // The empty line ends the header block.
        out.write(HTTPConstants.CRLF);
        final ByteBuffer result = ByteBuffer.allocate(out.length());
        out.copyTo(result);
        result.flip();
        return result;
    }

    private static void writeHeader(IBytesOutputStream out, byte[] key, String value) {
        out.write(key);
        // Header names are ASCII bytes, and values are UTF-8 encoded.
        out.utf8Encode(value);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Given a stream of bytes, return a base 64 representation
     * of the MD5 cryptographic hash of those bytes.
     *
     * @param contents byte content.
     * @return MD5 hash value.
     */
    private static String calculateEtag(ByteBuffer contents) {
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
