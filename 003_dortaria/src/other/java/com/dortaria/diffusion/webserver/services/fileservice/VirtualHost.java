/*
 * Serves static files for one virtual host. isRequestForHost picks the host by its Host header,
 * and processRequest then checks digest credentials and maps the URI path to a file, either
 * through an alias or under the document root. A path that resolves outside the root is refused. A
 * directory path without a trailing slash is redirected. The file is then served from the shared
 * cache, or it is read, wrapped in a cache entry, sent and cached. A running flag, a request
 * counter and the cache are shared between request handling and the management operations.
 */
package com.dortaria.diffusion.webserver.services.fileservice;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.webserver.HTTPCache;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.api.webserver.HTTPVirtualHost;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.security.DigestAuthentication;
import com.dortaria.diffusion.security.HTTPDigestParameters;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAliasProcessor;
import com.dortaria.diffusion.webserver.services.fileservice.cache.Cache;
import com.dortaria.diffusion.webserver.services.fileservice.cache.CacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.DHTMLFileCacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLFileCacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLMappedFileCacheEntry;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Virtual Host container. This governs how static files are cached and
 * re-written to requesting clients.
 *
 *
 */
public final class VirtualHost implements Manageable, VirtualHostMBean, HTTPVirtualHost {

    private static final Logger LOG = LoggerFactory.getLogger(VirtualHost.class);

    private final String theWebServerName;
    private final String theFileServiceName;
    private final VirtualHostConfig theConfig;

    private HTTPAliasProcessor theAliasProcessor;
    private Cache theCache;
    private Pattern theHostPattern;
    /**
     * The document root is resolved once, at construction. Every non-alias request is checked
     * against this value, so later changes to the root on disk are not reflected.
     */
    private String theCanonicalPath;
    private final String theManagementName;
    /**
     * Each increment happens under synchronized(this) because ++ is not atomic. Being volatile
     * lets getNumberOfRequests read it without the lock. Being an int, it wraps to negative after
     * Integer.MAX_VALUE requests.
     */
    private volatile int theNumberOfRequests = 0;
    private boolean thisIsRunning;
    private DigestAuthentication theDigestAuthentication;

    /**
     * Each thread lazily gets its own compressor with the same settings, so minify can run on many
     * request threads without sharing one instance.
     */
    private static final ThreadLocal<HtmlCompressor> theMinifiers = new ThreadLocal<HtmlCompressor>() {

        @Override
        protected HtmlCompressor initialValue() {
            HtmlCompressor compressor = new HtmlCompressor();
            compressor.setEnabled(true);
            compressor.setRemoveComments(true);
            compressor.setRemoveMultiSpaces(true);
            compressor.setRemoveIntertagSpaces(true);
            compressor.setRemoveQuotes(true);
            compressor.isYuiJsDisableOptimizations();
            return compressor;
        }
    };

    /**
     * Create a new Virtual Host
     *
     * @param webServerName
     *            webserver which we are running under
     * @param fileServiceName
     *            file service which we are running under
     * @param config
     *            the configuration which governs this host
     */
    public VirtualHost(
            String webServerName,
            String fileServiceName,
            VirtualHostConfig config) {

        theWebServerName = webServerName;
        theFileServiceName = fileServiceName;
        // For example, web server "ws", file service "fs" and host config "main" give
        // "ws-fs-main". toString also returns this, so it is what the log lines print for "{}".
        theManagementName = webServerName + "-" + fileServiceName + "-" + config.getName();
        theConfig = config;

        theAliasProcessor = new HTTPAliasProcessor(this);
        theCache = new Cache(this, config.getCache());
        theDigestAuthentication = new DigestAuthentication(config);
        // The pattern is compiled once. isRequestForHost uses matches(), so the whole Host header
        // must fit it.
        theHostPattern = Pattern.compile(config.getHost());
        File file = new File(config.getDocumentRoot());
        // If the root cannot be canonicalised, the absolute path is used instead and becomes the
        // prefix for the containment check.
        try {
            theCanonicalPath = file.getCanonicalPath();
        } catch (IOException ex) {
            theCanonicalPath = file.getAbsolutePath();
        }
        thisIsRunning = true;
    }

    @Override
    public String getManagementType() {
        return "WebServer";
    }

    @Override
    public String getManagementName() {
        return theManagementName;
    }

    @Override
    public String getWebServerName() {
        return theWebServerName;
    }

    @Override
    public String getFileServiceName() {
        return theFileServiceName;
    }

    @Override
    public String getName() {
        return theConfig.getName();
    }

    @Override
    public boolean isStatic() {
        return theConfig.isStatic();
    }

    @Override
    public String getAliasFile() {
        return theConfig.getAliasFile();
    }

    @Override
    public HTTPAliasProcessor getAliasProcessor() {
        return theAliasProcessor;
    }

    @Override
    public String getDocumentRoot() {
        return theConfig.getDocumentRoot();
    }

    @Override
    public String getHost() {
        return theConfig.getHost();
    }

    @Override
    public String getHomePage() {
        return theConfig.getHomePage();
    }

    @Override
    public String getErrorPage() {
        return theConfig.getErrorPage();
    }

    @Override
    public boolean isDebug() {
        return theConfig.isDebug();
    }

    @Override
    public boolean isMinify() {
        return theConfig.isMinify();
    }

    @Override
    public int getCompressionThreshold() {
        return theConfig.getCompressionThreshold();
    }

    @Override
    public HTTPCache getCache() {
        return theCache;
    }

    /**
     * Indicate whether this HTTP request has all routing headers present such that it can be processed by this
     * virtual host.
     *
     * @param request
     *            the HTTP request from the client
     * @return true if this host is intended to handle this web request
     */
    boolean isRequestForHost(HTTPRequestImpl request) {
        // Without a Host header, a request is accepted only when the configured pattern is
        // literally ".*". Any other pattern, even one that would match an empty string, rejects
        // it. With a header, pattern "a.*" accepts "abc" but not "xabc".
        String host = request.getHost();
        if (host == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: file request for {} but no host header specified.", this, request.getURI().getPath());
            }
            if (theConfig.getHost().equals(".*")) {
                return true;
            }
            return false;
        }
        return theHostPattern.matcher(host).matches();
    }

    /**
     * Process a file request based on knowledge of this Virtual Host. We will
     * retrieve or compose a suitable response, and send it to the client.
     *
     *
     * @param request
     *            the HTTP request from the client. It will post a response to
     *            the client containing either data or an suitable error message
     * @throws Exception
     *             when processing the request
     */
    void processRequest(HTTPRequestImpl request) throws Exception {

        // A stopped host returns without writing any response at all.
        if (!thisIsRunning) {
            return;
        }

        synchronized (this) {
            theNumberOfRequests++;
        }

        File htmlFile;
        String requestPath = request.getURI().getPath();


        if (isDebug() && LOG.isTraceEnabled()) {
            LOG.trace("{}: file request for {}.", this, requestPath);
            request.setDebugging(true);
        }

        // Authentication runs only when the configuration holds digest credentials. A failure
        // answers 401 with a challenge built for the request path, and nothing else in this method
        // runs.
        if (!theDigestAuthentication.isEmpty()) {
            HTTPDigestParameters theDigestParameters = new HTTPDigestParameters(request);
            if (!theDigestAuthentication.isAccessAllow(theDigestParameters)) {
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                response.setHeader("WWW-Authenticate",
                                   theDigestAuthentication.getUnauthorisedHeaders(requestPath));
                request.writeResponse(response.generateResponseBuffer());
                return;
            }
        }

        HTTPAlias alias = theAliasProcessor.getAlias(requestPath);
        if (alias != null) {
            // The alias rewrite result is URL-decoded as UTF-8. A result starting with "." is
            // resolved against the document root. Any other result is taken as a path on its own,
            // either absolute or relative to the process working directory.
            String fileRequest = URLDecoder.decode(alias.process(requestPath),
                                         "UTF-8");

            if (LOG.isDebugEnabled()) {
                LOG.debug("{}: Alias processing maps '{}' to alias '{}' "
                        + "resulting with '{}'", this, requestPath,
                        alias, fileRequest);
            }

            if (fileRequest.startsWith(".")) {
                htmlFile = new File(getDocumentRoot(),
                                    fileRequest);
            } else {
                htmlFile = new File(fileRequest);
            }
        } else {
            // The raw URI path is used here without URL decoding.
            String fileRequest = requestPath;
            String canonicalPath = theCanonicalPath;
            htmlFile = new File(getDocumentRoot(), fileRequest);

            // Canonicalisation removes ".." segments and resolves symbolic links. With root
            // /srv/www, the request /../etc/passwd becomes /etc/passwd and is refused below.
            String fullPath = toCanon(htmlFile);
            // The resolved file must be the document root itself or lie beneath it
            String rootPrefix = canonicalPath.endsWith(File.separator) ? canonicalPath
                    : canonicalPath + File.separator;
            if (!fullPath.equals(canonicalPath) && !fullPath.startsWith(rootPrefix)) {
                FileService.sendDefaultErrorResponse(request);
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("WEBSERVER_VIRTUALHOST_INVALID_REQUEST"),
                             htmlFile.getAbsolutePath());
                }
                return;
            }
        }
        // A directory requested without a trailing slash gets a 301 to the same URI plus "/", so
        // relative links in its home page resolve against the directory. With the slash, the
        // configured home page inside that directory is served.
        if (htmlFile.isDirectory()) {
            if (!requestPath.endsWith("/")) {
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(301);
                response.setHeader("Location", request.getURI().getURI()
                        + "/");
                request.writeResponse(response.generateResponseBuffer());
                return;
            }

            htmlFile = new File(htmlFile, getHomePage());
        }
        ByteBuffer buffer;
        boolean gzipCompress = request.acceptCompressEncoding();
        // The lookup uses the canonical file path and whether the client accepts compressed
        // encoding. On a hit, the entry writes the response itself and no disk read happens.
        CacheEntry cachedEntry = theCache.getEntry(toCanon(htmlFile), gzipCompress);
        if (cachedEntry != null) {
            cachedEntry.processRequest(request);
            return;
        }
        if (htmlFile.exists() && htmlFile.canRead()) {
            String mimeType = Mimes.INSTANCE.getMimeType(htmlFile);

            // Files longer than the cache's per-file limit are not read into a heap buffer. A
            // mapped entry serves them instead and is still put in the cache.
            if (htmlFile.length() > theCache.getFileSizeLimit()) {

                HTMLMappedFileCacheEntry mappedEntry = new HTMLMappedFileCacheEntry(
                        htmlFile, mimeType, this);

                mappedEntry.flushResponse(request);
                theCache.putEntry(mappedEntry);
                return;
            }
            // The buffer is sized to the exact file length, so readFile fills it completely.
            buffer = ByteBuffer.allocate((int) htmlFile.length());
            try {
                CacheEntry.readFile(buffer, htmlFile);
            } catch (IOException e) {
                // A read failure is logged and answered as not found, through the same error-page
                // path as a missing file.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("WEBSERVER_VIRTUALHOST_UNABLE_TO_READ_FILE"), htmlFile,e.getMessage());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exception stacktrace follows ..", e);
                    }
                }
                writeErrorResponse(request);
                return;
            }
            // flip switches the filled buffer from writing to reading, from position 0 up to the
            // file length.
            buffer.flip();
            CacheEntry entry;
            // Only text types and application/x-javascript are decoded. Every other type is cached
            // as raw bytes, unminified.
            if (mimeType.startsWith("text") || mimeType.startsWith("application/x-javascript")) {
                CharSequence sequence = Utils.getDefaultCharsetDecoder().decode(buffer);
                // Decoding consumed the buffer, leaving position at the limit. flip keeps that
                // limit and resets position to 0, so the same bytes can be read again when the
                // entry is built.
                buffer.flip();
                Matcher matcher = DHTMLFileCacheEntry.TAG_PATTERN.matcher(sequence);
                // If the tag pattern occurs anywhere in the text, a dynamic entry is built from
                // the decoded characters, and minification is skipped for that file.
                if (matcher.find()) {
                    entry = new DHTMLFileCacheEntry(htmlFile, mimeType, sequence, gzipCompress, this);
                } else {
                    // Minification needs both the host setting and a minifiable MIME type. It
                    // replaces the buffer with the UTF-8 bytes of the compressed text, even though
                    // the text was decoded with the default charset.
                    if (isMinify() && Mimes.isMimeTypeMinifyable(mimeType)) {
                        buffer = minify(sequence, htmlFile.getName());
                    }
                    entry = new HTMLFileCacheEntry(htmlFile, buffer, mimeType, gzipCompress, this);
                }
            } else {
                entry = new HTMLFileCacheEntry(htmlFile, buffer, mimeType, gzipCompress, this);
            }
            // The entry answers this request before it is stored, so the first request for a file
            // is served from the freshly built entry.
            entry.flushResponse(request);
            theCache.putEntry(entry);
        } else {
            // Files that are missing or unreadable end here; directories without a home page reach
            // this branch as well.
            writeErrorResponse(request);

        }
    }

    /**
     * Convert a file to it's canonical path.
     *
     * @param file
     * @return the canonical path
     * @throws IOException
     */
    private static final String toCanon(File file) throws IOException {
        // Failure is rethrown as an IOException naming the file, and processRequest passes it on
        // to its caller.
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            throw new IOException(String.format("Cannot resolve \"%s\" to canonical path", file), ex);
        }
    }

    /**
     * Write a response back to the client indicating that the requested URI
     * could not be found. If a "not found" page has been specified we will
     * serve that up, otherwise we will send the default error response.
     *
     * @param request
     * @throws Exception
     */
    private void writeErrorResponse(HTTPRequestImpl request) throws Exception {

        // With no error page configured, the default error response is sent.
        String errorFile = getErrorPage();

        if (errorFile == null) {
            FileService.sendDefaultErrorResponse(request);
            return;
        }

        // The error page is first looked for next to the requested path, then at the document
        // root. For request /docs/missing.html and error page 404.html, root/docs/404.html is
        // tried first, then root/404.html, and then the default response is used.
        File htmlFile = new File(getDocumentRoot(), request.getURI().getPath());
        File possibleErrorFile = new File(htmlFile.getParent(), errorFile);

        if (possibleErrorFile.exists() && possibleErrorFile.canRead()) {
            sendErrorResponse(possibleErrorFile, request);
        } else {
            htmlFile = new File(getDocumentRoot(), errorFile);
            if (htmlFile.exists() && htmlFile.canRead()) {
                sendErrorResponse(htmlFile, request);
            } else {
                FileService.sendDefaultErrorResponse(request);
            }
        }
    }

    private void sendErrorResponse(File file, HTTPRequestImpl request)
            throws Exception {
        // The whole error page is read into memory on each call. It is not cached.
        ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
        CacheEntry.readFile(buffer, file);
        buffer.flip();
        HTTPResponse response = new HTTPResponse();
        // Compression is enabled only when the body exceeds 1024 bytes and the client accepts
        // compressed encoding. A 1024-byte page is sent uncompressed.
        if (buffer.remaining() > 1024
                && request.acceptCompressEncoding()) {
            response.setCompressionEnabled(true);
        } else {
            response.setCompressionEnabled(false);
        }
        // The error page is always sent with status 404, including when the failure came from a
        // read error.
        response.setResponseCode(404);
        response.setBody(buffer);
        request.writeResponse(response.generateResponseBuffer());
    }

    /**
     * Use an HTML compressor to minify the input.
     *
     * @param sequence
     *            the input text
     * @param file
     *            the name of the file
     * @return the compressed buffer
     * @throws Exception
     */
    public static final ByteBuffer minify(CharSequence sequence, String file) throws Exception {

        // This returns the calling thread's compressor, creating it on first use by that thread.
        HtmlCompressor compressor = theMinifiers.get();

        int startSize = sequence.length();
        long startTime = System.currentTimeMillis();
        CharSequence result = compressor.compress(sequence.toString());
        // The output is always encoded as UTF-8, and the returned buffer is flipped, ready to read
        // from position 0.
        byte[] buf = result.toString().getBytes("UTF-8");
        ByteBuffer buffer = ByteBuffer.allocate(buf.length);
        buffer.put(buf);

        buffer.flip();
        if (LOG.isTraceEnabled()) {
            // The logged reduction counts characters, not bytes.
            LOG.trace("Minification: reduction {}, time taken {} for {}", startSize - result.length(),
                      System.currentTimeMillis() - startTime,file);
        }
        return buffer;
    }

    @Override
    public void stopService() {
        // The running flag is only toggled. The cache and counters are kept, and processRequest
        // drops requests while the host is stopped.
        thisIsRunning = false;
    }

    @Override
    public void startService() {
        thisIsRunning = true;
    }

    @Override
    public int getNumberOfRequests() {
        // The counter is read without locking, relying on its volatile declaration.
        return theNumberOfRequests;
    }

    @Override
    public int getCacheSizeBytes() {
        // Both cache figures come straight from the shared Cache instance that processRequest
        // fills.
        return theCache.getSize();
    }

    @Override
    public int getCacheSizeEntries() {
        return theCache.getNumberOfEntries();
    }

    @Override
    public void clearCache() {
        // Entries are removed from the shared cache, so later requests for those files go back to
        // the file on disk.
        theCache.clear();
    }

    @Override
    public String toString() {
        return theManagementName;
    }
}
