package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code HTTPProxyHandler} implements the {@link ProxyHandler} interface for
 * handling HTTP proxies.
 */
public class HTTPProxyHandler implements ProxyHandler {
    private final HTTPProxyNegotiator negotiator;
    private final String proxyHost;
    private final int proxyPort;

    private static final Logger LOG = LoggerFactory.getLogger(HTTPProxyHandler.class);

    /**
     * Creates an HTTPProxyHandler with the given host, port and challenge handler.
     *
     * @param host The hostname of the proxy.
     * @param port The port number of the proxy.
     * @param handler A HTTPProxyAuthentication.ChallengeHandler for when the proxy requires authentication.
     *
     */
    public HTTPProxyHandler(String host, int port, HTTPProxyAuthentication.ChallengeHandler handler) {
        proxyHost = host;
        proxyPort = port;
        // The negotiator is built once, so every tunnel from this handler uses the same proxy
        // host, port and challenge handler.
        negotiator = new HTTPProxyNegotiator(proxyHost, proxyPort, handler);
    }

    @Override
    public SocketChannel establishTunnel(String destinationHost, int destinationPort) throws APIException {
        try {
            return negotiator.sendConnectRequest(destinationHost, destinationPort);
        } catch(IOException ex) {
            // Any I/O failure during the connect request is logged with the proxy host and port.
            // It is then rethrown as APIException, the only checked exception the ProxyHandler
            // contract allows.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("PROXY_UNABLE_TO_ESTABLISH_TUNNEL"), proxyHost, proxyPort, ex);
            }
            throw new APIException("Unable to establish tunnel through proxy", ex);
        }
    }
}
