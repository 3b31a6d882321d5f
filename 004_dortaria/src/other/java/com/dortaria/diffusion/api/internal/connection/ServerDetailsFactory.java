package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientOutboundHandshake;
import com.dortaria.diffusion.comms.http.PollingClientOutboundHandshake;
import com.dortaria.diffusion.comms.tcp.TCPClientOutboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshakeFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A factory for creating {@link InternalServerDetails} objects.
 *
 */
@Immutable
public final class ServerDetailsFactory {

    private final int maxMessageSize;

    /**
     * Constructor.
     *
     * @param maxMessageSize the maximum message size
     */
    public ServerDetailsFactory(final int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Create a {@link InternalServerDetails} from a URL.
     *
     * @param aURL the {@link String} connection URL
     * @return a {@link InternalServerDetails}
     * @throws IllegalArgumentException If URL is malformed
     */
    public InternalServerDetails create(final String aURL) {
        // Parse and normalise first, so the scheme, host, port and path below are read from the
        // rewritten URI, not the raw string. URISyntaxException reaches callers as
        // IllegalArgumentException.
        URI theURI = canonicaliseConnectionURI(aURL);

        String scheme = theURI.getScheme();

        // A relative URL has no scheme. Checked here because the string switch in getTransport
        // would throw NullPointerException on null.
        if (scheme == null) {
            throw new IllegalArgumentException("No scheme: " + aURL);
        }

        // getTransport only yields DPT, WEBSOCKET or HTTP_DUPLEX, so the default branch is not
        // reached from a URL.
        Transport transport = getTransport(theURI);
        switch (transport) {
            // DPT has no default port and keeps no path. A URL without an explicit port is
            // rejected by createServerDetails.
            case DPT:
                return createServerDetails(
                        theURI.getHost(),
                        theURI.getPort(),
                        isSecure(theURI));
            case HTTP_DUPLEX:
            case WEBSOCKET:
                return createServerDetails(
                        transport,
                        theURI,
                        getHandshakeFactory(transport));
            default:
                throw new IllegalArgumentException(
                        "Unsupported transport: " + transport);
        }
    }

    /**
     * Create a list of {@link InternalServerDetails} from a
     * {@link SessionAttributes}, one per requested transport.
     *
     * @param sessionAttributes the {@link SessionAttributes}
     * @return a list of {@link InternalServerDetails}
     */
    public List<InternalServerDetails>
    create(final SessionAttributes sessionAttributes) {
        List<InternalServerDetails> result = new ArrayList<>();
        // One entry per requested transport, in the order given. No requested transports gives an
        // empty list.
        for (Transport transport : sessionAttributes.getRequestedTransports()) {
            InternalServerDetails serverDetails = new ServerDetailsImpl(
                    transport,
                    sessionAttributes.getServerHost(),
                    sessionAttributes.getServerPort(),
                    sessionAttributes.isTransportSecure(),
                    sessionAttributes.getRequestPath(),
                    getHandshakeFactory(transport));
            // Values other than -1 or a positive number are silently ignored by the setter.
            serverDetails.setConnectionTimeout(
                    sessionAttributes.getConnectionTimeout());
            try {
                // A write timeout below 1 raises the checked APIException, rethrown here unchecked
                // to match the URL overload.
                serverDetails.setWriteTimeout(
                        sessionAttributes.getWriteTimeout());
            } catch (APIException e) {
                throw new IllegalArgumentException(
                        "Invalid write timeout", e);
            }
            // Sizes 0 to 7 are ignored and negatives reset to the default, so no validation is
            // needed here.
            serverDetails.setInputBufferSize(
                    sessionAttributes.getInputBufferSize());
            serverDetails.setOutputBufferSize(
                    sessionAttributes.getOutputBufferSize());
            serverDetails.setLocalSocketAddress(
                    sessionAttributes.getLocalSocketAddress());
            serverDetails.setSSLContext(sessionAttributes.getSslContext());
            result.add(serverDetails);
        }

        return result;
    }

    /**
     * Static so a DPT endpoint can be built without a factory; the DPT handshake does not use
     * maxMessageSize.
     */
    public static InternalServerDetails createServerDetails(
            final String host,
            final int port,
            final boolean secure) {

        // -1 is the URI value for "no port given".
        if (port == -1) {
            throw new IllegalArgumentException("URL has no port");
        }

        return new ServerDetailsImpl(
                Transport.DPT,
                host,
                port,
                secure,
                "",
                TCPClientOutboundHandshake.FACTORY);
    }

    private static InternalServerDetails createServerDetails(
            final Transport transport,
            final URI theURI,
            final OutboundHandshakeFactory handshakeFactory) {

        boolean isSecure = isSecure(theURI);
        int port = theURI.getPort() != -1
                ? theURI.getPort()
                : isSecure
                        ? 443
                        : 80;

        return new ServerDetailsImpl(
                transport,
                theURI.getHost(),
                port,
                isSecure,
                theURI.getPath(),
                handshakeFactory);
    }

    /**
     * Returns the handshake factory for a given transport.
     */
    private OutboundHandshakeFactory getHandshakeFactory(
            final Transport transport) {

        switch (transport) {
            case DPT:
                return TCPClientOutboundHandshake.FACTORY;
            case HTTP_DUPLEX:
                return HTTPDuplexClientOutboundHandshake.FACTORY;
            case WEBSOCKET:
                // Built per call because it carries maxMessageSize; the other transports share
                // constant factories.
                return new WebSocketOutboundHandshakeFactory(maxMessageSize);
            case HTTP_POLLING:
                return PollingClientOutboundHandshake.FACTORY;
            default:
                throw new IllegalArgumentException(
                        "Unsupported transport: " + transport);
        }
    }

    private static Transport
    getTransport(final URI uri) {
        String scheme = uri.getScheme();
        switch (scheme) {
            case "dpt":
            case "dpts":
                return Transport.DPT;
            case "ws":
            case "wss":
                return Transport.WEBSOCKET;
            case "http":
            case "https":
                return Transport.HTTP_DUPLEX;
            default:
                throw new IllegalArgumentException("Unknown scheme: " + scheme);
        }
    }

    /**
     * Parse the scheme and return whether or not the transport is secure.
     */
    private static boolean isSecure(final URI theURI) {
        String scheme = theURI.getScheme();
        switch (scheme) {
            case "dpts":
            case "wss":
            case "https":
                return true;
            case "dpt":
            case "ws":
            case "http":
                return false;
            default:
                throw new IllegalArgumentException("Unknown scheme: " + scheme);
        }
    }

    /**
     * Take a connection URL and canonicalise it.
     *
     * @param connectionURI to canonicalise
     * @return canonicalised URI
     */
    private static URI canonicaliseConnectionURI(
            final String connectionURI) {
        try {
            URI theURI = new URI(connectionURI);
            // If there's a scheme, but no host, then the connectionURI is of
            // the form "name://..." or "name:...". We need to fold the
            // scheme-specific part of the URI back into the authority in order
            // to parse it properly. If the scheme is dpt, then
            // getSchemeSpecificPart will return "address:port" but if the
            // scheme is ws, it may be "//address:port/..." in which case, it
            // needs the leading "//" to be preserved.
            URI partsURI;
            // For example "dpt:h:8080" has no host and becomes "//h:8080" before reparsing.
            // Passing null as the fragment drops any fragment in both branches.
            if (theURI.getHost() == null) {
                partsURI = new URI(theURI.getScheme(),
                        "//" + theURI.getSchemeSpecificPart(),
                        null);
            } else {
                partsURI = new URI(theURI.getScheme(),
                        theURI.getSchemeSpecificPart(),
                        null);
            }

            // If the URI doesn't have a path, then append one.
            String path = partsURI.getPath();
            if (path.isEmpty()) {
                return new URI(
                        partsURI.getScheme(),
                        null,
                        partsURI.getHost(),
                        partsURI.getPort(),
                        "/" + "diffusion", null, null);
            } else if ("/".equals(path) || !path.contains("/diffusion")) {
                partsURI = URI.create(new URI(
                        partsURI.getScheme(),
                        null,
                        partsURI.getHost(),
                        partsURI.getPort(),
                        null, null, null) + "/" + "diffusion");
            }
            return partsURI;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Return the URI that should be used when connecting to a given host using
     * a given transport and security.
     *
     * @param host the server host
     * @param targetServerPort the server port
     * @param transport the transport
     * @param secureTransport whether the transport is secure
     * @param requestURI the request path
     *
     * @return the URI
     */
    public static String getURI(
            final String host,
            final int targetServerPort,
            final Transport transport,
            final boolean secureTransport,
            final String requestURI) {

        boolean isTCP = Transport.DPT.equals(transport);
        String scheme = getScheme(transport, secureTransport);

        // DPT strings always carry the port and never a path, mirroring how create(String) ignores
        // the DPT path.
        if (isTCP) {
            return scheme
                    + host
                    + ":"
                    + targetServerPort;
        }

        if (secureTransport && targetServerPort == 443
                || !secureTransport && targetServerPort == 80) {
            return scheme + host + requestURI;
        }

        return scheme
                + host
                + ":"
                + targetServerPort
                + requestURI;
    }

    /**
     * Return the selected scheme for the given protocol and TLS option.
     *
     * @param protocol the transport
     * @param tls whether TLS is used
     * @return scheme
     */
    private static String getScheme(
            final Transport protocol,
            final boolean tls) {
        switch (protocol) {
            case DPT:
                return tls ? "dpts://" : "dpt://";
            case HTTP_DUPLEX:
                return tls ? "https://" : "http://";
            case WEBSOCKET:
                return tls ? "wss://" : "ws://";
            case HTTP_POLLING:
                // create(String) accepts neither of these schemes, so strings built for
                // HTTP_POLLING cannot be parsed back.
                return tls ? "xhrs://" : "xhr://";
            default:
                throw new IllegalArgumentException(
                        "The protocol " + protocol + " is not supported");
        }
    }

}
