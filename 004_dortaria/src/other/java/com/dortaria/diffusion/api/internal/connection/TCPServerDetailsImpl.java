package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.tcp.TCPClientOutboundHandshake;

/**
 * {@link ServerDetails} implementation for the TCP protocols.
 */
public final class TCPServerDetailsImpl extends ServerDetailsImpl {

    /**
     * Create a {@link InternalServerDetails} instance from host and port.
     *
     * @param host the host
     * @param port the port
     * @return corresponding {@link InternalServerDetails}
     */
    public static InternalServerDetails createTCPServerDetails(String host, int port) {
        // Plain TCP is never secure.
        return new TCPServerDetailsImpl(TransportProtocol.TCP, host, port, false);
    }

    /**
     * Create a {@link InternalServerDetails} instance from host and port for TLS connections.
     *
     * @param host the host
     * @param port the port
     * @return corresponding {@link InternalServerDetails}
     */
    public static InternalServerDetails createSecureTCPServerDetails(String host, int port) {
        // TCP_SSL is always secure.
        return new TCPServerDetailsImpl(TransportProtocol.TCP_SSL, host, port, true);
    }

    /**
     * Constructor.
     *
     * @param protocol the {@link TransportProtocol}
     * @param host the host
     * @param port the URI port
     * @param secure whether this is an SSL connection
     */
    private TCPServerDetailsImpl(TransportProtocol protocol, String host, int port, boolean secure) {
        // The superclass constructor must run first, so the port check follows it.
        super(protocol, host, port, secure);

        // -1 is what URI.getPort returns when no port was given. TCP has no default port, so this
        // is rejected. Other values are not range checked here.
        if (port == -1) {
            throw new IllegalArgumentException("URL has no port");
        }
    }

    @Override
    public OutboundHandshake doCreateHandshake(int outputBufferSize) {
        // The TCP handshake takes only the buffer size. Host and port are not passed to it.
        return new TCPClientOutboundHandshake(outputBufferSize);
    }

    @Override
    public String toString() {
        // Renders as the protocol, then host:port.
        return getProtocol() + " - " +
            getHost() + ":" +
            getPort();
    }

}
