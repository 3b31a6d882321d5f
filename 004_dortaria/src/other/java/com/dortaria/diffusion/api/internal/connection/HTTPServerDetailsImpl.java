package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientOutboundHandshake;

import java.net.URI;

/**
 * {@link ServerDetails} implementation for the HTTP protocols.
 */
final class HTTPServerDetailsImpl extends ServerDetailsImpl {

    /**
     * The server URI with /diffusion appended. It is used for the handshake and toString.
     */
    private final URI theURI;

    /**
     * Create a {@link InternalServerDetails} instance from a {@link URI}.
     *
     * @param uri the {@link URI}
     * @return corresponding {@link InternalServerDetails}
     */
    public static InternalServerDetails createHTTPServerDetails(URI uri) {

        URI serverURI;
        boolean secure;

        // /diffusion is appended unless the path already ends with it. The scheme decides security
        // in both cases.
        if (uri.getPath() == null || uri.getPath().isEmpty()) {
            serverURI = URI.create(uri + "/diffusion");
            secure = uri.getScheme().equals("https");
        } else {
            serverURI = uri.getPath().endsWith("/diffusion") ? uri : URI.create(uri + "/diffusion");
            secure = uri.getScheme().equals("https");
        }

        // When the URI has no port, 443 is used for secure connections and 80 otherwise.
        final int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        return new HTTPServerDetailsImpl(serverURI, uri.getHost(), port, secure);
    }

    /**
     * Constructor.
     *
     * @param uri the server {@link URI}
     * @param host the host
     * @param port the URI port
     * @param secure whether this is an SSL connection
     */
    private HTTPServerDetailsImpl(URI uri, String host, int port, boolean secure) {
        super(TransportProtocol.HTTP, host, port, secure);
        theURI = uri;
    }

    @Override
    public OutboundHandshake doCreateHandshake(int outputBufferSize) {
        return new HTTPDuplexClientOutboundHandshake(theURI, outputBufferSize);
    }

    @Override
    public String toString() {
        return getProtocol() + " - " + theURI.toASCIIString();
    }
}
