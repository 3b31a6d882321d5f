package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.HTTPByteRange;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Implementation of the cache entry that provides a memory mapped file.  This
 * permits very large files to be cached efficiently without exerting pressure
 * on the memory allocation / GC.
 */
public class HTMLMappedFileCacheEntry extends CacheEntry {
    // The memory mapped contents of the file
    private MappedByteBuffer theMappedByteBuffer;

    /**
     * Constructor.
     *
     * @param file - The file associated with this entry
     * @param mimeType - The mime type of the file
     * @param virtualHost - The owning virtual host.
     *
     * @throws IOException if there is any problems with the file
     */
    public HTMLMappedFileCacheEntry(File file, String mimeType, VirtualHost virtualHost) throws IOException {
        super(file, mimeType, false, virtualHost);
        FileInputStream is = new FileInputStream(file);
        FileChannel channel = is.getChannel();

        try {
            theMappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            // The mapping stays valid after the channel is closed, so the stream can be released
            // at once.
            is.close();
        } catch (IOException e) {
            IOUtils.close(is);
            throw e;
        }
    }

    @Override
    public void flushResponse(HTTPRequestImpl request) throws IOException, Exception {
        ByteBuffer responseBuffer;
        ByteBuffer bodyBuffer;
        // Position and limit of the shared mapped buffer are changed under the entry mutex.
        synchronized (getMutex()) {
            // Need to generate the header.
            HTTPResponse response = new HTTPResponse();
            response.setMimeType(getMimeType());
            response.setLastModifiedDate(getLastModified());
            response.setETag(getETag());

            if (!request.isStreaming()) {
                theMappedByteBuffer.position(0);
                theMappedByteBuffer.limit((int) Math.min(theMappedByteBuffer.capacity(), getFile().length()));
                response.setBody(theMappedByteBuffer);
            } else {
                HTTPByteRange range = new HTTPByteRange(request.getRange(), (int)getFile().length());
                response.setContentRange(range);
            }

            response.setBody(theMappedByteBuffer);
            // Only the header goes into this buffer. The body is written separately from the
            // mapping below.
            responseBuffer = response.generateResponseBuffer(true);
            // Independent view of the mapping so the body can be written outside the mutex.
            bodyBuffer = theMappedByteBuffer.duplicate();
        }

        // Send the header.
        request.writeResponse(responseBuffer);

        // Send the body.
        request.writeResponse(bodyBuffer);
    }
}
