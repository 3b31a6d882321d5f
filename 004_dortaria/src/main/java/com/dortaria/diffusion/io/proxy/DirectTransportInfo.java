/*
 * Reports the connection state and local and remote addresses of a SocketChannel, reading them
 * from the channel's socket on every call rather than caching them, so results follow the channel
 * as it binds, connects or closes. Equality, hashing and the text form all rest on the wrapped
 * channel.
 */
package com.dortaria.diffusion.io.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Live information from transport.
 */
public final class DirectTransportInfo implements TransportInfo {

    private final SocketChannel channel;

    /**
     * Constructor.
     *
     * @param channel for information gathering
     */
    public DirectTransportInfo(SocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public boolean isConnected() {
        return channel.isConnected();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        final int localPort = channel.socket().getLocalPort();
        // The socket reports a local port of -1 while unbound, so there is no local address yet
        // and null is returned rather than an address built from that port.
        if (localPort == -1) {
            return null;
        }

        return new InetSocketAddress(channel.socket().getLocalAddress(), localPort);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        final InetAddress remoteAddress = channel.socket().getInetAddress();
        // A null peer address means the socket is not connected, so the port is read only after
        // this check.
        if (remoteAddress == null) {
            return null;
        }

        return new InetSocketAddress(remoteAddress, channel.socket().getPort());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final DirectTransportInfo that = (DirectTransportInfo) o;

        return channel.equals(that.channel);
    }

    @Override
    public int hashCode() {
        int result;
        result = channel.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return (channel.isConnected() ? "connected" : "disconnected")
            + " local=" + getLocalAddress()
            + " remote=" + getRemoteAddress();
    }
}
