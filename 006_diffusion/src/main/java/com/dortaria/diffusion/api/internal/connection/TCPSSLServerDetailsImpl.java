package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;

/**
 * Implementation of secure TCP server details.
 *
 * @see "TCPServerDetailsImpl"
 * @see "ServerDetailsImpl"
 */
public final class TCPSSLServerDetailsImpl extends TCPServerDetailsImpl {

    /**
     * Create with the default host and port.
     *
     * @see ServerDetailsImpl
     */
    public TCPSSLServerDetailsImpl() {
        // The null host is ignored by setHostInternal, so this keeps "localhost" and port 0.
        super(TransportProtocol.TCP_SSL, null, 0);
    }

    /**
     * Create with particular host and port.
     *
     * @param host Hostname or address.
     * @param port TCP port number.
     */
    public TCPSSLServerDetailsImpl(String host, int port) {
        super(TransportProtocol.TCP_SSL, host, port);
    }

    @Override
    public boolean isSecureConnection() {
        // This and the TCP_SSL protocol are the only differences from plain TCP details.
        return true;
    }
}
