package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.http.URIEncoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * The parsed target of a connection.
 * <p>
 * A connection URI is of the form {@code [schemespecificpart]/[path]}.
 * <p>
 * The scheme specific part defines the {@link SessionAttributes.Transport
 * transport}, {@link #isSecure() security}, {@link #getHost() host}, and {@link
 * #getPort() port}.
 * <p>
 * The path is percent-encoded.
 */
@Immutable
public final class DiffusionURI {

    /**
     * The default path used in the connection URI if none is present.
     */
    private static final String DEFAULT_PATH = "/diffusion";

    /**
     * Matches the query part (from the first '?') or the fragment (from the
     * first '#') of a request target.
     */
    private static final Pattern QUERY_OR_FRAGMENT = Pattern.compile("[?#]");

    /**
     * Matches the user information portion of the authority part of a URI.
     */
    private static final Pattern USER_INFO = Pattern.compile("(?<![^/?#])[^/?#]*@");

    private final SessionAttributes.Transport transport;
    private final String host;
    private final int port;
    private final boolean isSecure;

    /**
     * The canonical path portion of the connection URI.
     */
    private final String path;

    /**
     * The percent-encoded path and optional query, starting with a slash ('/').
     */
    private final String requestTarget;

    private final String rawPath;

    /**
     * The percent-encoded query, or {@code null} if none present. A connection
     * URI always omits the fragment.
     */
    private final String query;

    /**
     * Parses a URI to extract the transport type and other details.
     *
     * @param url extracting details from
     * @return containing details of the connection described
     * @throws IllegalArgumentException If the URL is malformed
     */
    public static DiffusionURI parse(String url) {
        // Canonicalise first so that a scheme-only form such as wss:foo gains an authority and a
        // path without "/diffusion" is replaced by the default path.
        final URI uri = canonicaliseConnectionURI(url);

        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }

        return new DiffusionURI(scheme, uri);
    }

    /**
     * Constructs a new connection URI from the given server details.
     * <p>
     * The {@link ServerDetails#getRequestTarget() request target} must be set.
     *
     * @param serverDetails to use
     * @return a new connection URI
     * @throws NullPointerException if the request target is {@code null}
     */
    public static DiffusionURI of(ServerDetails serverDetails) {
        // The request target must be non-null because the constructor splits it into the raw path
        // and the query.
        return new DiffusionURI(
                serverDetails.getTransport(),
                serverDetails.getHost(),
                serverDetails.getPort(),
                serverDetails.isSecureConnection(),
                serverDetails.getPath(),
                Objects.requireNonNull(serverDetails.getRequestTarget(), "No request target"));
    }

    /**
     * Constructs a copy of a URI where any user-info and query parameter values
     * are replaced with a placeholder.
     *
     * @param url to mask
     * @return a masked URI
     */
    public static String masked(String url) {
        // Detect the query part (from the first '?') or the fragment (from the first '#') of the request target.
        Matcher queryOrFragment = QUERY_OR_FRAGMENT.matcher(url);
        int end;
        if (queryOrFragment.find()) {
            end = queryOrFragment.start();
        } else {
            end = url.length();
        }

        // Remove any user info from the authority part of the target.
        String masked = USER_INFO.matcher(url.substring(0, end)).replaceAll("***@");
        // Keep the '?' or '#' delimiter itself and replace everything after it.
        if (end < url.length()) {
            // Mask the entire query or fragment.
            return masked + url.charAt(end) + "***";
        }
        return masked;
    }

    /**
     * Constructor from a canonicalised URI.
     *
     * @param scheme of the connection
     * @param uri of the connection
     * @throws IllegalArgumentException if the URI is unsupported
     */
    private DiffusionURI(String scheme, URI uri) {
        // Any query in the URL is not carried over: the request target is only the encoded path,
        // so query stays null.
        host = uri.getHost();

        // Scheme matching here is case-sensitive. Only lower-case ws, wss, xhr and xhrs are
        // accepted, and anything else throws.
        switch(scheme) {
            case "ws":
                transport = SessionAttributes.Transport.WEBSOCKET;
                isSecure = false;
                // An absent port (-1 from java.net.URI) defaults to 80 for plain schemes and 443
                // for secure ones.
                port = portOrHTTPDefault(uri);
                path = uri.getPath();
                break;
            case "wss":
                transport = SessionAttributes.Transport.WEBSOCKET;
                isSecure = true;
                port = portOrHTTPSDefault(uri);
                path = uri.getPath();
                break;
            case "xhr":
                transport = SessionAttributes.Transport.HTTP_POLLING;
                isSecure = false;
                port = portOrHTTPDefault(uri);
                path = uri.getPath();
                break;
            case "xhrs":
                transport = SessionAttributes.Transport.HTTP_POLLING;
                isSecure = true;
                port = portOrHTTPSDefault(uri);
                path = uri.getPath();
                break;
            default:
                throw new IllegalArgumentException("Unknown scheme: " + scheme);
        }
        // With no query, rawPath and requestTarget are the same string.
        requestTarget = URIEncoder.percentEncodePath(path);
        rawPath = requestTarget;
        query = null;
    }

    private DiffusionURI(
            SessionAttributes.Transport transport,
            String host,
            int port,
            boolean isSecure,
            String path,
            String requestTarget) {

        this.transport = transport;
        this.host = host;
        this.port = port;
        this.isSecure = isSecure;
        this.path = path;
        this.requestTarget = requestTarget;

        // Split at the first '?'. "/diffusion?a=b" gives rawPath "/diffusion" and query "a=b".
        // "/p?" gives query "" rather than null.
        rawPath = pathOf(requestTarget);
        query = rawPath.length() == requestTarget.length()
                ? null
                : requestTarget.substring(rawPath.length() + 1);
    }

    /**
     * Extracts the path portion from a request target.
     * @param requestTarget the request target
     * @return the path portion
     */
    /* default */ static String pathOf(String requestTarget) {
        // Only the first '?' splits; any later '?' belongs to the query.
        final int queryStart = requestTarget.indexOf('?');
        return queryStart == -1
                ? requestTarget
                : requestTarget.substring(0, queryStart);
    }

    private static int portOrHTTPDefault(URI uri) {
        int configured = uri.getPort();
        return configured != -1 ? configured : 80;
    }

    private static int portOrHTTPSDefault(URI uri) {
        int configured = uri.getPort();
        return configured != -1 ? configured : 443;
    }

    /**
     * The transport type.
     */
    public SessionAttributes.Transport getTransport() {
        return transport;
    }

    /**
     * The host of the server to connect to.
     */
    public String getHost() {
        return host;
    }

    /**
     * The port of the server to connect to.
     */
    public int getPort() {
        return port;
    }

    /**
     * Whether a secure connection (SSL) is to be used.
     */
    public boolean isSecure() {
        return isSecure;
    }

    /**
     * The canonical path of this connection URI.
     */
    public String getPath() {
        return path;
    }

    /**
     * The request target to send in a request when this connection URI is used
     * to form a connection.
     */
    public String getRequestTarget() {
        return requestTarget;
    }

    /**
     * Follows a redirect. The location can be an absolute URI with a
     * {@code ws}, {@code wss}, {@code http} or {@code https} scheme, a
     * reference with an authority, or a relative path reference with an
     * optional query. The fragment is never used.
     * <p>
     * An empty or root path in the resolved location is replaced by the
     * default path. The resulting connection URI always uses the WebSocket
     * transport, and {@link #getPath() the reported canonical path} is percent
     * decoded.
     *
     * @param location to redirect to
     * @return a new connection URI
     * @throws IllegalArgumentException if the connection URI is invalid
     */
    public DiffusionURI resolveRedirect(String location) {
        final URI reference = parseLocation(location);

        final String scheme = reference.getScheme();
        // Checked before the relative-path branch because a reference such as "//" or "///x" also
        // has no scheme or authority, and would otherwise be resolved as a path.
        if (reference.getRawAuthority() == null && location.startsWith("//")) {
            throw new IllegalArgumentException("No host");
        } else if (scheme == null && reference.getRawAuthority() == null) {
            // A path and optional request target query.
            return resolveRelativePath(reference);
        }

        // A scheme-relative reference ("//host/p") keeps this URI's security. An explicit scheme
        // must be ws, wss, http or https, or isSecureScheme throws.
        final boolean secure =
                scheme == null
                        ? isSecure
                        : isSecureScheme(scheme);

        // An opaque location such as "wss:foo" has a scheme but no host and is rejected here.
        final String targetHost = reference.getHost();
        if (targetHost == null) {
            throw new IllegalArgumentException("No host");
        }
        // The location's own query is used and its fragment is dropped. A missing port defaults
        // from the resolved security.
        return
                redirectURI(
                        targetHost,
                        locationPort(
                                reference.getPort(),
                                secure),
                        secure,
                        removeDotSegments(reference.getRawPath()),
                        reference.getRawQuery());
    }

    /**
     * Resolves a relative path (and request target query) reference according
     * to RFC 3986 section 5.2.2.
     *
     * @param reference to resolve
     * @return the new URI
     */
    private DiffusionURI resolveRelativePath(URI reference) {
        // Use the RFC generic algorithm for a hierarchical base URI and a
        // relative path.

        // Assume reference is a URI reference with no scheme or authority.
        final String referencePath = reference.getRawPath();
        final String referenceQuery = reference.getRawQuery();

        // An empty path ("?x=1" or "#f") keeps the current path. The new query is used if present,
        // otherwise the current one is kept.
        if (referencePath.isEmpty()) {
            // Redirect to the same path with the same or new query.
            return redirectURI(
                    host,
                    port,
                    isSecure,
                    rawPath,
                    referenceQuery != null ? referenceQuery : query);
        }

        // Index of the final '/' in the base path.
        final int lastSlash = rawPath.lastIndexOf('/');

        // An absolute reference path replaces the base path. A relative one replaces the last
        // segment: base "/a/b" with "c" gives "/a/c".
        final String mergedPath;
        if (referencePath.startsWith("/")) {
            mergedPath = referencePath;
        } else if (lastSlash == -1) {
            // No deeper base path to merge with.
            mergedPath = "/" + referencePath;
        } else {
            // Replace the basename of the base path with the reference path.
            mergedPath = rawPath.substring(0, lastSlash + 1) + referencePath;
        }
        // A non-empty relative path always takes the reference's query, so the base query is
        // dropped.
        return
                redirectURI(
                        host,
                        port,
                        isSecure,
                        removeDotSegments(mergedPath),
                        referenceQuery);
    }

    /**
     * Creates a new URI from the redirected components.
     *
     * @param host to use
     * @param port to use
     * @param secure to use
     * @param rawPath to use
     * @param rawQuery the request target query or {@code null} if absent
     *
     * @return the new URI
     */
    private static DiffusionURI redirectURI(
            String host,
            int port,
            boolean secure,
            String rawPath,
            String rawQuery) {

        // An empty or root path becomes "/diffusion" in both the decoded path and the request
        // target.
        final String path =
                rawPath.isEmpty() || "/".equals(rawPath)
                    ? DEFAULT_PATH
                    : rawPath;

        // Redirects always produce the WebSocket transport, even when this URI uses HTTP polling.
        return
                new DiffusionURI(
                        SessionAttributes.Transport.WEBSOCKET,
                        host,
                        port,
                        secure,
                        decodePath(path),
                        rawQuery == null || rawQuery.isEmpty()
                                ? path
                                : path + "?" + rawQuery);
    }

    private static String decodePath(String rawPath) {
        // The placeholder scheme and host let java.net.URI parse the raw path as a hierarchical
        // path and decode it. "/a%20b" becomes "/a b". Invalid input throws
        // IllegalArgumentException.
        return URI.create("ws://h" + rawPath).getPath();
    }

    private static URI parseLocation(String location) {
        // Only US-ASCII characters are accepted. Invalid percent-encoded
        // octets are rejected by java.net.URI.
        for (int i = 0; i < location.length(); i++) {
            // java.net.URI would otherwise accept non-ASCII characters, so they are rejected up
            // front.
            if (location.charAt(i) > 0x7f) {
                throw new IllegalArgumentException("Not US-ASCII at index " + i);
            }
        }

        try {
            return new URI(location);
        } catch (URISyntaxException e) {
            // The checked exception becomes IllegalArgumentException, keeping the reason and the
            // index.
            throw new IllegalArgumentException(e.getReason() + " at index " + e.getIndex());
        }
    }

    /**
     * Gets the security of a given scheme.
     *
     * @param scheme to consider
     * @return the security
     * @throws IllegalArgumentException if the scheme is not an HTTP or WebSocket scheme
     */
    private static boolean isSecureScheme(String scheme) {
        // Locale.ROOT keeps case folding independent of the default locale. http and https are
        // accepted here, but the result is still a WebSocket URI.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "ws":
            case "http":
                return false;
            case "wss":
            case "https":
                return true;
            default:
                throw new IllegalArgumentException("Unsupported scheme");
        }
    }

    /**
     * Determines the port from the redirect location.
     *
     * @param locationPort to consider. May be {@code -1}.
     * @param secure whether the connection is secure
     * @return the port
     *
     * @throws IllegalArgumentException if the {@code locationPort} is not a valid port
     */
    private static int locationPort(int locationPort, boolean secure) {
        // -1 means the location gave no port. Port 0 and anything above 65535 are rejected.
        if (locationPort == -1) {
            return secure ? 443 : 80 ;
        } else if (locationPort < 1 || locationPort > 65535) {
            throw new IllegalArgumentException("Invalid port: " + locationPort);
        }
        return locationPort;
    }

    /**
     * Remove path element segments according to RFC 3986 section 5.2.4.
     * <p>
     * Note that a backslash ('\') is not treated as a directory separator.
     *
     * @param path to relativize
     * @return the canonical path
     */
    private static String removeDotSegments(String path) {
        // rfc3986 says we can assume no leading "./" or "/./" or "/.."
        // segments, or trailing "." or "..". The redirect behaviour is not
        // clear when these edge cases occur.

        // split with -1 to pick up a zero length last element for paths
        // ending with '/'.
        final String[] segments = path.split("/", -1);

        // For example, "/a/b/../c" splits to ["", "a", "b", "..", "c"] and yields "/a/c".
        final Deque<String> output = new ArrayDeque<>(segments.length);

        // Skip leading path component so we can assume no leading '.'
        // segments. This also skips a leading '/'.
        for (int i = 1; i < segments.length; i++) {
            // ".." drops the previous segment. pollLast on an empty deque does nothing, so "/../a"
            // gives "/a" rather than climbing above the root.
            if ("..".equals(segments[i])) {
                output.pollLast();
            } else if (!".".equals(segments[i])) {
                output.addLast(segments[i]);
            }
        }

        // A trailing "/." or "/.." leaves a trailing slash.
        final String last = segments[segments.length - 1];
        // "/a/." gives "/a/". Without the extra empty segment the trailing slash would be lost.
        if (".".equals(last) || "..".equals(last)) {
            output.addLast("");
        }

        // Construct the resolved path.
        final StringBuilder result = new StringBuilder(path.length());
        for (String name : output) {
            result.append('/').append(name);
        }
        return result.length() == 0 ? "/" : result.toString() ;
    }

    /**
     * hashCode and equals must use the same fields. They compare the decoded path and the query,
     * not the request target.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                host,
                isSecure,
                path,
                query,
                port,
                transport
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DiffusionURI)) {
            return false;
        }
        final DiffusionURI other = (DiffusionURI) obj;
        return
                Objects.equals(host, other.host) &&
                isSecure == other.isSecure &&
                Objects.equals(path, other.path) &&
                Objects.equals(query, other.query) &&
                port == other.port &&
                transport == other.transport;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);

        // Any transport other than WebSocket is printed as xhr.
        if (transport == SessionAttributes.Transport.WEBSOCKET) {
            sb.append("ws");
        } else {
            sb.append("xhr");
        }
        if (isSecure) {
            sb.append('s');
        }

        sb.append("://")
          .append(host)
          .append(':')
          .append(port)
          .append(requestTarget);

        return masked(sb.toString());
    }

    /**
     * Canonicalises the uri such that a canonical path is defined.
     *  Also validates the url
     *
     * @param url to consider
     * @return the canonicalised URI
     */
    private static URI canonicaliseConnectionURI(String url) {
        final URI canonicalURI;

        try {
            final URI uri = new URI(url);

            if (uri.getHost() == null) {
                // Treat URIs such as wss:foo as wss://foo.
                canonicalURI = new URI(uri.getScheme(), "//" + uri.getSchemeSpecificPart(), null);
            } else {
                // Rebuilding with a null fragment drops any fragment. The query stays in the
                // scheme-specific part.
                canonicalURI = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
            }
            String uriPath = canonicalURI.getPath();
            return
                    uriPath.contains(DEFAULT_PATH)
                            ? canonicalURI
                            : URI.create(
                                    new URI(
                                            canonicalURI.getScheme(),
                                            null,
                                            canonicalURI.getHost(),
                                            canonicalURI.getPort(),
                                            null,
                                            null,
                                            null)
                                            + DEFAULT_PATH);
        } catch (URISyntaxException e) {
            // The message includes the whole URL as given.
            throw new IllegalArgumentException("url " + url + " is invalid", e);
        }
    }
}
