/*
 * Serves one accepted connection until its HTTP request has been parsed, and then either hands it
 * on or serves a file. processBuffer flips the channel's input buffer and tries to parse a
 * request. If the request is incomplete, it puts the buffer back in write mode and resumes
 * selection to wait for more bytes. A parsed request goes to a WebSocket or HTTP request
 * processor, which then owns the connection, or to processFileRequest. processFileRequest serves
 * files under the virtual directory through a cache of entries held in the server details.
 * Exceptions, EOF and a 404 sent when there is no virtual directory all close the connection by
 * unregistering it from the acceptor and closing the channel.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.AcceptorTask;
import com.dortaria.diffusion.properties.HTTPMimeTypes;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;

/**
 * A connection instance for handling connected clients.
 */
public class HTTPAcceptorRunner extends AcceptorTask {
    /**
     * The details for the web server.
     */
    private final HTTPWebServerDetails theServerDetails;

    /**
     * Each thread has its own prebuilt 404 response, so no other thread moves a shared buffer's
     * position; every caller rewinds it before use so it is written from the start.
     */
    private static final ThreadLocal<ByteBuffer> HTTP_404_RESPONSE = new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            // 200 bytes hold the status line, the two headers and the 96-byte body.
            final ByteBuffer buffer = ByteBuffer.allocate(200);
            buffer.put("HTTP/1.1 404".getBytes());
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.CONTENT_TYPE_BYTES);
            buffer.put("text/html".getBytes());
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            // This must equal the body's byte count: the HTML below is exactly 96 bytes, so any
            // change to the body needs this value changed too.
            buffer.put("96".getBytes());
            buffer.put(HTTPConstants.CRLFCRLF);
            buffer.put(
                    "<html><head><title>Error 404 NOT_FOUND</title></head><body><h2>HTTP ERROR 404</h2></body></html>"
                            .getBytes());
            // Flip sets the limit to the bytes written and the position to 0, so a later rewind
            // restores the read start while keeping that limit.
            buffer.flip();

            return buffer;
        }
    };

    /**
     * Create a client connection
     *
     * @param anAcceptor the acceptor
     * @param anInputChannel the connection channel
     * @throws ConnectionException if the connection cannot be created
     */
    public HTTPAcceptorRunner(Acceptor anAcceptor,
            NIOConnectionChannel anInputChannel) throws ConnectionException {
        super(anAcceptor, anInputChannel);

        // Fetched once from the connector and used for debug logging, the virtual directory, the
        // write timeout and the file cache.
        theServerDetails = anAcceptor.getConnector().getWebServerDetails();
    }

    /**
     * Handle exception
     */
    @Override
    public void handleException(Throwable ex) {
        close();
    }

    /**
     * Handle EOF
     */
    @Override
    public void handleEOF() {
        close();
    }

    /**
     * Close the connection
     */
    private void close() {
        getAcceptor().unregister(this);
        getChannel().close();
    }

    @Override
    public void processBuffer() {
        try {
            final ByteBuffer buffer = getChannel().getInputBuffer();
            // The channel fills the buffer in write mode; flipping exposes the bytes received so
            // far, and the old limit is kept so write mode can be restored if parsing is
            // incomplete.
            buffer.flip();
            final int limit = buffer.limit();

            final HTTPRequest request = new HTTPRequest(getChannel(),
                    getAcceptor().getConnector().isSecure());

            if (!request.parse()) {
                // With the position at capacity the buffer has no room left, so an incomplete
                // request can never complete; the exception is caught below, logged, and closes
                // the connection.
                if (buffer.position() == buffer.capacity()) {
                    if (getAcceptor().getLogger().isFinestLogging()) {
                        // Rewind so the log shows the whole buffer from its start.
                        buffer.rewind();
                        getAcceptor().getLogger().finest(
                                "HTTP Processing, input buffer too small for request "
                                        + Utils.byteBufferToAscii(buffer));

                    }

                    throw new DiffusionException(
                            "The input buffer is too small for the request");
                }

                // Restore write mode: the next read appends after the bytes already received, up
                // to full capacity.
                buffer.position(limit);
                buffer.limit(buffer.capacity());

                // Re-enable reading so that more data calls processBuffer again and re-parses from
                // the start.
                getAcceptor().resumeSelection(getSelectionKey());
            } else {
                // The input HTTP request has been parsed so it can be
                // unregistered from the connecting set
                getAcceptor().removeConnectingConnection(this);

                if (theServerDetails.isDebugging()) {
                    getAcceptor().getLogger().finest(
                            "Processing HTTP Request " + request.toString());
                }

                final WebDiffusionRequestProcessor httpRequestProcessor;
                if (request.isDiffusionRequest()) {
                    if (request.isWebSocketRequest()) {
                        httpRequestProcessor = new WSDiffusionRequestProcessor(
                                request, getAcceptor(), getSelectionKey(),
                                getChannel(), theServerDetails);
                    } else {
                        httpRequestProcessor = new HTTPDiffusionRequestProcessor(
                                request, getAcceptor(), getSelectionKey(),
                                getChannel());
                    }

                    // From here the processor manages the connection, so this runner does not
                    // close it.
                    httpRequestProcessor.process();

                    // Connection is handled by the request processor
                } else {
                    // Process as a file request
                    if (theServerDetails.getVirtualDirectory() == null) {
                        // Without a virtual directory, every non-Diffusion request gets the 404
                        // response and then the connection is closed.
                        final ByteBuffer response = HTTP_404_RESPONSE.get();
                        response.rewind();
                        request.writeResponse(response);

                        close();
                    } else {
                        // The channel switches to file-serving mode with the server's write
                        // timeout before any file bytes are written.
                        getChannel().setFileServingMode(
                                theServerDetails.getWriteTimeout());

                        processFileRequest(request);

                        // Secure requests and requests without keep-alive get one response and are
                        // closed; the others keep the connection for the next request.
                        if (request.isSecure() || !request.isKeepAlive()) {
                            close();
                        } else {
                            // With no unread bytes, the buffer is cleared and the runner waits for
                            // more. Otherwise compact moves leftover bytes, such as a pipelined
                            // request, to the start in write mode. For example, if 300 bytes
                            // arrived and the first request used 200, 100 bytes stay at position
                            // 100, and the recursive call flips and parses them.
                            if (!buffer.hasRemaining()) {
                                getChannel().clearInputBuffer();

                                getAcceptor().resumeSelection(getSelectionKey());
                            } else {
                                buffer.compact();

                                // It is possible there is data in the
                                // buffer
                                processBuffer();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure during parsing or serving is logged, and the connection is closed.
            getAcceptor().getLogger().warning("HTTP Processing error: ", ex);

            close();
        }
    }

    /**
     * Process a file request
     *
     * @param request the http request
     * @throws Exception if there is an error
     */
    private void processFileRequest(HTTPRequest request) throws Exception {
        final boolean isDebug = theServerDetails.isDebugging();

        File htmlFile = new File(theServerDetails.getVirtualDirectory(),
                request.getURI().getPath());

        // The canonical path resolves ".." segments and symbolic links, so the check below
        // compares the real location.
        final String fullPath = htmlFile.getCanonicalPath();

        final String rootPath = theServerDetails.getVirtualDirectyAbsolutePath();
        // Only the root itself or paths under root plus separator pass; the separator stops a
        // sibling from matching. For example, with root /srv/web, a request for /../web2/x
        // resolves to /srv/web2/x, which fails the /srv/web/ prefix.
        if (!fullPath.equals(rootPath) && !fullPath.startsWith(
                rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
            final ByteBuffer response = HTTP_404_RESPONSE.get();
            response.rewind();
            request.writeResponse(response);

            close();

            getAcceptor().getLogger().warning(
                    "Processing HTTP Request " + htmlFile.getAbsolutePath()
                            + " Invalid request");

            // Return without processing the request
            return;
        }

        // A directory request serves the home page of that directory
        if (htmlFile.isDirectory()) {
            htmlFile = new File(htmlFile, theServerDetails.homePage());
        }

        CacheEntry entry;
        // The cache is keyed by absolute path after any home page substitution.
        if (theServerDetails.hasFileEntry(htmlFile.getAbsolutePath())) {
            entry = theServerDetails.getFileEntry(htmlFile
                    .getAbsolutePath());

            if (isDebug) {
                getAcceptor().getLogger().finest(
                        "HTTP Request Cached entry "
                                + htmlFile.getAbsolutePath());
            }

            // When a cached entry cannot produce its response, it is dropped from the cache and a
            // 404 is sent; a later request for it reads the file from disk again.
            if (!entry.flushResponse(request)) {
                theServerDetails.removeFileEntry(entry);

                final ByteBuffer response = HTTP_404_RESPONSE.get();
                response.rewind();
                request.writeResponse(response);
            }
        } else if (htmlFile.exists() && htmlFile.canRead()) {
            // The buffer is sized to the whole file so it is read in one piece.
            final ByteBuffer buffer = ByteBuffer.allocate((int) htmlFile
                    .length());

            try {
                CacheEntry.readFile(buffer, htmlFile);
            } catch (IOException ex) {
                getAcceptor().getLogger().warning(
                        "Processing HTTP Request " + htmlFile.getAbsolutePath()
                                + " can't read file ", ex);

                final ByteBuffer response = HTTP_404_RESPONSE.get();
                response.rewind();
                request.writeResponse(response);

                return;
            }

            buffer.flip();

            // The extension is taken after the last dot; with no dot, ind is -1 and the whole name
            // is used, so "index.html" gives "html" and "README" gives "README".
            final int ind = htmlFile.getName().lastIndexOf('.');
            final String mimeType = HTTPMimeTypes.getMimeType(htmlFile
                    .getName().substring(ind + 1));

            // Text and JavaScript files are decoded to look for tags: a match builds a DHTML entry
            // from the decoded characters, and anything else becomes a plain entry over the raw
            // bytes.
            if (mimeType.startsWith("text")
                    || mimeType.startsWith("application/x-javascript")) {
                final CharSequence charSequece = CacheEntry
                        .getCharsetDecoder().decode(buffer);
                // Decoding moved the position to the limit; flipping returns it to 0 with the same
                // limit, so the whole file can be read again.
                buffer.flip();

                final Matcher matcher = DHTMLFileCacheEntry.TAG_PATTERN
                        .matcher(charSequece);
                if (matcher.find()) {
                    entry = new DHTMLFileCacheEntry(htmlFile, charSequece,
                            theServerDetails);
                } else {
                    entry = new HTMLFileCacheEntry(htmlFile, buffer, mimeType,
                            theServerDetails);
                }
            } else {
                entry = new HTMLFileCacheEntry(htmlFile, buffer, mimeType,
                        theServerDetails);
            }

            // The new entry writes this response and is then cached for later requests to the same
            // path.
            entry.flushResponse(request);
            theServerDetails.putFileEntry(entry);
        } else {
            // A file that is missing or unreadable gets a 404, and the caller's keep-alive logic
            // decides whether to close.
            final ByteBuffer response = HTTP_404_RESPONSE.get();
            response.rewind();
            request.writeResponse(response);
        }
    }
}
