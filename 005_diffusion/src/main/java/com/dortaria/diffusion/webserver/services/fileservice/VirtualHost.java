/*
 * Serves static files for one virtual host and exposes management counters and controls.
 * isRequestForHost matches the Host header against the configured pattern. processRequest then, in
 * order, checks the running flag, counts the request, enforces digest authentication when
 * configured, maps the path to a file under the document root or an alias root, rejects paths that
 * leave that root, redirects directories and appends the home page. serveFile answers from a cache
 * keyed by canonical path; on a miss it reads the file, minifying HTML when enabled, or uses a
 * mapped entry for large files, and caches the entry. Missing files get the configured error page
 * or the default 404.
 */
package com.dortaria.diffusion.webserver.services.fileservice;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;
import com.dortaria.diffusion.api.config.MimeConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.DigestAuthentication;
import com.dortaria.diffusion.security.HTTPDigestParameters;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAlias;
import com.dortaria.diffusion.webserver.services.fileservice.aliases.HTTPAliasProcessor;
import com.dortaria.diffusion.webserver.services.fileservice.cache.Cache;
import com.dortaria.diffusion.webserver.services.fileservice.cache.CacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLFileCacheEntry;
import com.dortaria.diffusion.webserver.services.fileservice.cache.HTMLMappedFileCacheEntry;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 *
 * Serves files for a virtual host of a file service.
 *
 */
public final class VirtualHost implements VirtualHostMXBean {

    private static final Logger LOG = I18nLogger.getLogger(VirtualHost.class);

    /**
     * Returned by getMimeType when the extension has no configured MIME entry.
     */
    private static final String UNKNOWN_MIME_TYPE = "unknown/unknown";
    private static final String LOCATION = "Location";
    /**
     * Header name used to look up the Host header in isRequestForHost.
     */
    private static final String HOST = "host";

    private final String theWebServerName;
    private final String theFileServiceName;
    private final VirtualHostConfig virtualHostConfig;
    private final MimesConfig mimesConfig;
    private final HTTPAliasProcessor theAliasProcessor;
    private final Cache theCache;

    /**
     * Compiled from the configured host and applied with matches(), so the whole header must
     * match: "localhost" does not accept "localhost:8080".
     */
    private final Pattern theHostPattern;
    /**
     * Normalised once here; every non-alias request is checked against it for containment.
     */
    private final Path theDocumentRootNormalisedPath;
    private final String theManagementName;
    /**
     * Incremented inside synchronized(this), because ++ on a volatile is not atomic;
     * getNumberOfRequests reads it without locking.
     */
    private volatile int theNumberOfRequests = 0;
    /**
     * Cleared by stopService and set by startService; while false, processRequest returns without
     * writing anything.
     */
    private volatile boolean thisIsRunning;
    private final DigestAuthentication theDigestAuthentication;
    private final File theDocumentRoot;

    /**
     * One compressor per thread, so concurrent requests never share an instance. It removes
     * comments, repeated spaces, spaces between tags and attribute quotes.
     */
    private static final FastThreadLocal<HtmlCompressor> MINIFIERS =
        FastThreadLocal.withInitial(() -> {
            HtmlCompressor compressor = new HtmlCompressor();
            compressor.setEnabled(true);
            compressor.setRemoveComments(true);
            compressor.setRemoveMultiSpaces(true);
            compressor.setRemoveIntertagSpaces(true);
            compressor.setRemoveQuotes(true);
            compressor.setYuiJsDisableOptimizations(false);
            return compressor;
        });

    /**
     * Matches "gzip" or "GZIP", optionally followed by ";q=" and a weight starting with 0 or 1;
     * group 3 holds the weight, for example "0.5" in "gzip;q=0.5".
     */
    private static final Pattern GZIP_PATTERN =
        Pattern.compile("(gzip|GZIP)(;q=([01](\\.\\d+)?))?");

    /**
     * Matches the "*" coding with an optional weight held in group 2, for example "0.3" in
     * "*;q=0.3".
     */
    private static final Pattern ANY_PATTERN =
        Pattern.compile("\\*(;q=([01](\\.\\d+)?))?");

    /**
     * Constructor for a {@link VirtualHost}.
     */
    public VirtualHost(
        XmlConfigurationLoader configurationLoader,
        String webServerName,
        String fileServiceName,
        VirtualHostConfig config,
        MimesConfig mimesConfig,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool
    ) {
        theWebServerName = webServerName;
        theFileServiceName = fileServiceName;
        this.mimesConfig = mimesConfig;
        // For example, "main-files-site" for web server "main", service "files" and host "site";
        // toString returns it too.
        theManagementName =
            webServerName + "-" + fileServiceName + "-" + config.getName();

        virtualHostConfig = config;

        // Resolved against the home directory the same way FileService resolved it when deciding
        // to create this host.
        theDocumentRoot =
            bootstrapConfig
                .getDiffusionHome()
                .resolve(config.getDocumentRoot())
                .toFile();

        theAliasProcessor =
            new HTTPAliasProcessor(
                configurationLoader,
                this);
        theCache =
            new Cache(
                this,
                config.getCache(),
                backgroundThreadPool);
        theDigestAuthentication =
            new DigestAuthentication(config, backgroundThreadPool);

        //TODO validate the host name prior to this
        theHostPattern = Pattern.compile(config.getHost());
        // normalize removes "." and ".." segments textually; it does not follow symbolic links.
        theDocumentRootNormalisedPath = theDocumentRoot.toPath().normalize();

        // Assume its running
        thisIsRunning = true;
    }

    /**
     * @return the management name
     */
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
        return virtualHostConfig.getName();
    }

    @Override
    public boolean isStatic() {
        return virtualHostConfig.isStatic();
    }

    @Override
    public String getAliasFile() {
        return virtualHostConfig.getAliasFile();
    }

    /**
     * @return the alias processor.
     */
    public HTTPAliasProcessor getAliasProcessor() {
        return theAliasProcessor;
    }

    @Override
    public String getDocumentRoot() {
        return theDocumentRoot.getPath();
    }

    @Override
    public String getHost() {
        return virtualHostConfig.getHost();
    }

    @Override
    public String getHomePage() {
        return virtualHostConfig.getHomePage();
    }

    @Override
    public String getErrorPage() {
        return virtualHostConfig.getErrorPage();
    }

    @Override
    public boolean isDebug() {
        return virtualHostConfig.isDebug();
    }

    @Override
    public boolean isMinify() {
        return virtualHostConfig.isMinify();
    }

    @Override
    public int getCompressionThreshold() {
        return virtualHostConfig.getCompressionThreshold();
    }

    boolean isRequestForHost(InternalHTTPRequest request) {

        String host = request.getHeader(HOST);
        if (host == null) {
            /*
             * No host header, as HTTP 1.0 clients may omit it. Only a host
             * configured to match any characters takes the request.
             */
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "{}: file request for {} but no host header specified.",
                    this,
                    request.getURI().getSchemeAuthorityPath());
            }

            // Without a Host header, only a configured host that is exactly the string ".*"
            // accepts the request; an equivalent pattern such as ".+" does not.
            return ".*".equals(virtualHostConfig.getHost());
        }

        return theHostPattern.matcher(host).matches();
    }

    /**
     * Serve the request from the document root or a matching alias.
     *
     * @throws IOException if the response cannot be written
     */
    void processRequest(
        InternalHTTPRequest request,
        HTTPRequest apiRequest) throws IOException {
        // A stopped host writes no response; FileService still returns its usual read control
        // afterwards.
        if (!thisIsRunning) {
            return;
        }

        synchronized (this) {
            theNumberOfRequests++;
        }

        // The URI path drives the alias lookup, the file path, the auth challenge and the redirect
        // target.
        String requestPath = request.getURI().getSchemeAuthorityPath();

        if (isDebug()) {

            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{}: file request from {}: {}",
                    this,
                    request.getRemoteAddress(),
                    request);
            }

            // Debug marking happens only when this host's configuration enables debug.
            request.setDebugging(true);
        }

        // authorisation required?
        if (!theDigestAuthentication.isEmpty()) {
            // Digest credentials are parsed from the request. On refusal a 401 with a
            // WWW-Authenticate challenge for this path is written, and nothing is served.
            HTTPDigestParameters theDigestParameters =
                new HTTPDigestParameters(request);

            if (!theDigestAuthentication.isAccessAllow(theDigestParameters)) {
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(401);
                response.setHeader(
                    "WWW-Authenticate",
                    theDigestAuthentication.getUnauthorisedHeaders(requestPath));
                request.writeResponse(response.generateResponseBuffer());
                return;
            }
        }

        // try processing the request
        final Path htmlPath;
        final Path normalisedRoot;
        // With an alias, the containment root becomes the alias root and the processed path is
        // URL-decoded as UTF-8, so "%20" and "+" both become spaces.
        HTTPAlias alias = theAliasProcessor.getAlias(requestPath);
        if (alias != null) {
            normalisedRoot = alias.getRootPath();
            final String fileRequest =
                URLDecoder.decode(
                    Objects.requireNonNull(
                        alias.process(requestPath),
                        "processing returned null"),
                    CharsetUtils.UTF8.name());
            LOG.debug(
                "{}: Alias processing maps '{}' to alias '{}' resulting with '{}'",
                this,
                requestPath,
                alias,
                fileRequest);
            htmlPath = Paths.get(fileRequest);
        }
        else {
            normalisedRoot = theDocumentRootNormalisedPath;
            // The request path is joined beneath the document root, for example root "html" with
            // "/a/../b.html" gives "html/a/../b.html".
            htmlPath = Paths.get(getDocumentRoot(), requestPath);
        }

        final Path fullPath = htmlPath.normalize();
        // Containment compares whole path segments after normalising. For example, root "html"
        // with "/../secret" normalises to "secret", which is rejected with the default 404 and a
        // warning.
        if (!fullPath.startsWith(normalisedRoot)) {
            // bad idea to give back a 404 or valid page
            FileService.sendDefaultErrorResponse(request);
            LOG.warn(
                "WEBSERVER_VIRTUALHOST_INVALID_REQUEST",
                fullPath);
            return;
        }

        File htmlFile = htmlPath.toFile();
        if (htmlFile.isDirectory()) {
            // A directory requested without a trailing slash gets a 301 to the slashed path, so
            // relative links inside the page resolve within that directory.
            if (!requestPath.endsWith("/")) {
                // redirect to the directory path with a trailing slash
                HTTPResponse response = new HTTPResponse();
                response.setResponseCode(301);
                response.setHeader(LOCATION, requestPath + "/");
                request.writeResponse(response.generateResponseBuffer());
                return;
            }

            // The home page need not exist; serveFile then writes the error response.
            htmlFile = new File(htmlFile, getHomePage());
        }

        // Can we take the request?
        serveFile(request, apiRequest, htmlFile);
    }

    private void serveFile(
        InternalHTTPRequest request,
        HTTPRequest apiRequest,
        File htmlFile) throws IOException {

        // Worked out once per request and passed to whichever cache entry answers.
        boolean acceptGzip = acceptCompressEncoding(request);
        // The key is the canonical path, so different spellings of one file share an entry; if it
        // cannot be resolved, the IOException reaches FileService, which closes the connection.
        String key = toCanon(htmlFile);
        final CacheEntry cachedEntry = theCache.getEntry(key);

        if (cachedEntry != null) {
            // A cached entry answers without checking here whether the file still exists.
            cachedEntry.processRequest(request, apiRequest, acceptGzip);
        }
        else {
            // Missing and unreadable files are both treated as not found.
            if (!htmlFile.exists() || !htmlFile.canRead()) {
                // respond with the error page or a 404
                writeErrorResponse(request);
                // do not try and process further
                return;
            }

            String mimeType = getMimeType(htmlFile);
            // Files over the configured size limit use a mapped entry and are never minified. With
            // a limit of 1,000,000, a 2,000,000-byte file goes this way.
            if (htmlFile.length() > virtualHostConfig.getCache().getFileSizeLimit()) {
                HTMLMappedFileCacheEntry entry =
                    HTMLMappedFileCacheEntry.create(htmlFile, mimeType, this);
                entry.processRequest(request, apiRequest, acceptGzip);
                theCache.putEntry(key, entry);
            }
            else {
                final byte[] content;
                try {
                    // Minification applies only when this host enables it and the MIME type is
                    // exactly text/html.
                    content =
                        isMinify() && isMimeTypeMinifyable(mimeType)
                            ? minify(Files.readAllBytes(htmlFile.toPath()))
                            : Files.readAllBytes(htmlFile.toPath());
                }
                catch (IOException ex) {
                    // Nothing is cached after a read failure, so the next request tries the file
                    // again.
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            "WEBSERVER_VIRTUALHOST_UNABLE_TO_READ_FILE",
                            htmlFile,
                            ex.getMessage());
                    }
                    writeErrorResponse(request);
                    return;
                }

                CacheEntry entry =
                    new HTMLFileCacheEntry(
                        htmlFile,
                        content,
                        mimeType,
                        this);

                entry.processRequest(request, apiRequest, acceptGzip);
                // The entry is cached after it has written this response.
                theCache.putEntry(key, entry);
            }
        }
    }

    /**
     * Missing or empty header gives false. If a gzip token is found, the result is true when it
     * has no weight or its weight is above zero, and the wildcard is then ignored. For example,
     * "gzip;q=0" gives false and "deflate, *;q=0.3" gives true.
     */
    private static boolean acceptCompressEncoding(InternalHTTPRequest request) {
        String encoding = request.getHeader("accept-encoding");
        if (encoding == null || encoding.isEmpty()) {
            return false;
        }

        Matcher gzipMatcher = GZIP_PATTERN.matcher(encoding);
        if (gzipMatcher.find()) {
            String gzipQualifier = gzipMatcher.group(3);
            if (gzipQualifier == null || gzipQualifier.isEmpty()) {
                return true;
            }
            // The pattern allows only digits and one dot, so parsing cannot throw.
            double qualifier = Double.parseDouble(gzipQualifier);
            return qualifier > 0;
        }

        Matcher anyMatcher = ANY_PATTERN.matcher(encoding);
        if (anyMatcher.find()) {
            String anyQualifier = anyMatcher.group(2);
            if (anyQualifier == null || anyQualifier.isEmpty()) {
                return true;
            }
            double qualifier = Double.parseDouble(anyQualifier);
            return qualifier > 0;
        }

        return false;
    }

    /**
     * Wraps a failed resolution so the message names the file.
     */
    private static String toCanon(File htmlFile)
        throws IOException {
        try {
            return htmlFile.getCanonicalPath();
        }
        catch (IOException ex) {
            throw
                new IOException(
                    String.format(
                        "Cannot resolve \"%s\" to canonical path",
                        htmlFile),
                    ex);
        }
    }

    /**
     * Write the configured error page, or the default error response if
     * there is none, for the request.
     *
     * @throws IOException if the response cannot be written
     */
    private void writeErrorResponse(InternalHTTPRequest request)
        throws IOException {
        // The error page is looked up first next to the requested path, then at the document root.
        // For example, request "/docs/x.html" with page "404.html" tries "<root>/docs/404.html"
        // and then "<root>/404.html".
        String errorFile = getErrorPage();

        if (errorFile == null) {
            FileService.sendDefaultErrorResponse(request);
            return;
        }

        // Built from the raw request path under the document root even when the request went
        // through an alias.
        File htmlFile =
            new File(
                getDocumentRoot(),
                request.getURI().getSchemeAuthorityPath());

        File possibleErrorFile = new File(htmlFile.getParent(), errorFile);

        if (possibleErrorFile.exists() && possibleErrorFile.canRead()) {
            sendErrorResponse(possibleErrorFile.toPath(), request);
        }
        else {
            File rootErrorFile = new File(getDocumentRoot(), errorFile);

            if (rootErrorFile.exists() && rootErrorFile.canRead()) {
                sendErrorResponse(rootErrorFile.toPath(), request);
            }
            else {
                FileService.sendDefaultErrorResponse(request);
            }
        }
    }

    /**
     * Reads the whole error page and sends it with status 404. It is compressed only above 1024
     * bytes and when the client accepts gzip, so an 800-byte page goes uncompressed.
     */
    private static void sendErrorResponse(
        Path path,
        InternalHTTPRequest request) throws IOException {

        byte[] bytes = Files.readAllBytes(path);
        HTTPResponse response = new HTTPResponse();
        // consider the page compressible if longer than 1KB and client can accept.
        response.setCompressionEnabled(bytes.length > 1024
            && acceptCompressEncoding(request));
        response.setResponseCode(404);
        response.setBody(bytes);
        request.writeResponse(response.generateResponseBuffer());
    }

    /**
     * Decodes the bytes as UTF-8, compresses them with this thread's compressor and encodes the
     * result back to UTF-8.
     */
    public static byte[] minify(byte[] sequence) {
        return CharsetUtils.stringToBytesUTF8(
            MINIFIERS.get().compress(CharsetUtils.bytesUTF8ToString(sequence)));
    }

    @Override
    public void stopService() {
        // Stopping only flips the flag; the cache and the counter are kept.
        thisIsRunning = false;
    }

    /**
     * Determine if can minify the text/html mime type.
     *
     * @param mimeType to query
     * @return true if can minify.
     */
    public static boolean isMimeTypeMinifyable(String mimeType) {
        // An exact match, so a value with parameters such as "text/html; charset=UTF-8" is not
        // minified.
        return "text/html".equals(mimeType);
    }

    /**
     * Returns the MIME type of a file based on filename extension.
     *
     * @param file whose MIME should be queried
     * @return the MIME of the file based on the MIME config, or
     * "unknown/unknown".
     */
    public String getMimeType(File file) {
        // The key is the text after the last dot. With no dot, lastIndexOf gives -1 and the whole
        // name is used, so "README" looks up "README", and "archive.tar.gz" looks up "gz".
        int ind = file.getName().lastIndexOf('.');
        MimeConfig mime =
            mimesConfig.getMime(file.getName().substring(ind + 1));
        if (null == mime) {
            return UNKNOWN_MIME_TYPE;
        }
        else {
            return mime.getType();
        }
    }

    @Override
    public void startService() {
        thisIsRunning = true;
    }

    @Override
    public int getNumberOfRequests() {
        return theNumberOfRequests;
    }

    @Override
    public int getCacheSizeBytes() {
        return theCache.getSize();
    }

    @Override
    public int getCacheSizeEntries() {
        return theCache.getNumberOfEntries();
    }

    @Override
    public void clearCache() {
        // Clears all cached entries, so later requests read files from disk again.
        theCache.clear();
    }

    @Override
    public String toString() {
        return theManagementName;
    }
}
