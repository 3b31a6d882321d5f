/*
 * Server details fixed to the UDP transport, built from a host, a port or both. It reports itself
 * as UDP and never secure. It makes the host and port setters public by delegating to internal
 * setters in the superclass.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.TransportProtocol;

public final class UDPServerDetailsImpl extends ServerDetailsImpl {

    public UDPServerDetailsImpl() {
        super(TransportProtocol.UDP);
    }

    public UDPServerDetailsImpl(String host, int port) {

        this(TransportProtocol.UDP, host, port);
    }

    /**
     * Sets only the port. The host keeps whatever value the superclass gives it.
     */
    public UDPServerDetailsImpl(int port) {

        super(TransportProtocol.UDP);
        setPort(port);
    }

    /**
     * Package-private so that code in this package can pass a protocol other than UDP. isUDP still
     * returns true whatever protocol is given.
     */
    UDPServerDetailsImpl(TransportProtocol protocol, String host, int port) {

        super(protocol);
        setHost(host);
        setPort(port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl#isUDP()
     */
    @Override
    public boolean isUDP() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dortaria.diffusion.api.internal.connection.ServerDetailsImpl#isSecureConnection
     * ()
     */
    @Override
    public boolean isSecureConnection() {
        return false;
    }

    /*
     * Set the host name
     * 
     * @param host
     */
    public final void setHost(String host) {

        setHostInternal(host);
    }

    /*
     * Set the port
     * 
     * @param port
     */
    public final void setPort(int port) {

        setPortInternal(port);
    }

    @Override
    public final String toString() {
        // Formats as "<protocol> - <host>:<port>". It is final, so every instance prints the same
        // way.
        return getProtocol() + " - " + getHost() + ":" + getPort();
    }

}
