package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;

/**
 * Implementation of non-secure TCP server details.
 *
 * @see "ServerDetailsImpl"
 */
public class TCPServerDetailsImpl extends ServerDetailsImpl {

    /**
     * Create with the default host and port.
     *
     * @see ServerDetailsImpl
     */
    public TCPServerDetailsImpl() {
        // Skips setHost and setPort, leaving the defaults "localhost" and 0.
        super(TransportProtocol.TCP);
    }

    /**
     * Create with particular host and port.
     *
     * @param host Hostname or address.
     * @param port TCP port number.
     */
    public TCPServerDetailsImpl(String host, int port) {
        this(TransportProtocol.TCP, host, port);
    }

    /**
     * Constructor for subclasses, delegates to ServerDetailsImpl
     *
     * @param protocol the actual {@link TransportProtocol}
     * @param host Hostname or address.
     * @param port TCP port number.
     * @see ServerDetailsImpl
     */
    TCPServerDetailsImpl(TransportProtocol protocol, String host, int port) {
        super(protocol);
        // These setters are final, so no subclass override runs while the object is still being
        // constructed. A null host leaves "localhost" in place.
        setHost(host);
        setPort(port);
    }

    @Override
    public final boolean isTCP() {
        return true;
    }

    /** Sets the host; a null host is ignored. */
    public final void setHost(String host) {
        setHostInternal(host);
    }

    /** Sets the port. */
    public final void setPort(int port) {
        setPortInternal(port);
    }

    @Override
    public boolean isSecureConnection() {
        return false;
    }

    @Override
    public final String toString() {
        // Host and port are joined with a colon after the protocol, for example "localhost:0" when
        // defaults are used.
        return getProtocol() + " - " + getHost() + ":" + getPort();
    }
}
