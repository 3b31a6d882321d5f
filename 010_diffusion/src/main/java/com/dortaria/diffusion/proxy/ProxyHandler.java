package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.api.APIException;

import java.nio.channels.SocketChannel;

/**
 * To support proxies a ProxyHandler specifies the commands necessary to successfully
 * establish a tunnel with a proxy to be used with Diffusion.
 */
public interface ProxyHandler {
    /**
     * Send the necessary commands to set up a connection through a proxy.
     *
     * @param destinationHost The host name to connect to through the proxy.
     * @param destinationPort The port number on the destination host to connect to.
     *
     * @return the channel tunnelled through the proxy.
     * @throws APIException if the tunnel could not be established.
     */
    public SocketChannel establishTunnel(String destinationHost, int destinationPort) throws APIException;
}
