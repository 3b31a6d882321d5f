/*
 * Describes a connection that arrived through a proxy. Connection state and the local address come
 * from the wrapped direct transport, while the remote address is the client's source address taken
 * from the proxy protocol header, not the proxy's own address. Two instances are equal only when
 * the direct info and both client addresses match.
 */
package com.dortaria.diffusion.io.proxy;

import java.net.InetSocketAddress;

/**
 * Additional transport details from the proxy protocol header.
 */
public final class ProxiedTransportInfo implements TransportInfo {
    private final TransportInfo directInfo;
    private final InetSocketAddress clientLocal;
    private final InetSocketAddress clientRemote;

    /**
     * Constructor.
     *
     * @param directInfo describing actual connected address
     * @param clientLocal for the source (client local) address
     * @param clientRemote for the destination (client remote) address
     */
    public ProxiedTransportInfo(
        TransportInfo directInfo,
        InetSocketAddress clientLocal,
        InetSocketAddress clientRemote) {
        this.directInfo = directInfo;
        this.clientLocal = clientLocal;
        this.clientRemote = clientRemote;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return directInfo.getLocalAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        // The header's source (client local) address is the real peer, so it is reported as
        // remote; clientRemote, the header destination, is used only by equals, hashCode and
        // toString.
        return clientLocal;
    }

    @Override
    public boolean isConnected() {
        return directInfo.isConnected();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final ProxiedTransportInfo that = (ProxiedTransportInfo) o;

        return directInfo.equals(that.directInfo)
            && clientLocal.equals(that.clientLocal)
            && clientRemote.equals(that.clientRemote);
    }

    @Override
    public int hashCode() {
        int result;
        result = directInfo.hashCode();
        // Combines the same three fields that equals compares, using a factor of 31, so equal
        // instances always get equal hashes.
        result = 31 * result + clientLocal.hashCode();
        result = 31 * result + clientRemote.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return directInfo + " proxied from client local=" + clientLocal
            + " client remote=" + clientRemote;
    }

}
