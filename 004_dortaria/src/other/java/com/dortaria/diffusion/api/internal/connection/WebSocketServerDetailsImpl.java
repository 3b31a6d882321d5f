package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;

import java.net.URI;

/**
 * {@link ServerDetails} implementation for the WebSocket protocols.
 */
final class WebSocketServerDetailsImpl extends ServerDetailsImpl {

    private final URI theURI;

    /**
     * Create a {@link InternalServerDetails} instance from a {@link URI}.
     *
     * @param uri the {@link URI}
     * @return corresponding {@link InternalServerDetails}
     * @throws IllegalArgumentException if the URL has no port
     */
    public static InternalServerDetails createWebSocketServerDetails(URI uri) {
        if (uri.getPort() == -1) {
            throw new IllegalArgumentException("URL has no port");
        }

        // Only add the /diffusion path when no path is provided.
        URI serverURI;
        if (!uri.getPath().isEmpty()) {
            serverURI = uri;
        } else {
            serverURI = URI.create(uri + "/diffusion");
        }

        // Security comes only from the wss scheme. The protocol passed up is always WS.
        boolean secure = serverURI.getScheme().equals("wss");
        return new WebSocketServerDetailsImpl(serverURI, secure);
    }

    /**
     * Constructor.
     *
     * @param uri the server {@link URI}
     * @param secure whether this is an SSL connection
     */
    private WebSocketServerDetailsImpl(URI uri, boolean secure) {
        super(
            TransportProtocol.WS,
            uri.getHost(),
            uri.getPort(),
            secure);

        theURI = uri;
    }

    @Override
    public OutboundHandshake doCreateHandshake(int outputBufferSize) {
        return new WebSocketOutboundHandshake(
            theURI,
            "http://" + getHost() + ":" + getPort(),
            outputBufferSize);
    }

    @Override
    public String toString() {
        return getProtocol() + " - " + theURI.toASCIIString();
    }
}
