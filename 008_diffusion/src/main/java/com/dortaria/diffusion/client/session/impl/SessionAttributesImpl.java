package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.InternalRetryPolicy;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * The attributes that are supported on a session.
 *
 */
@Immutable
final class SessionAttributesImpl implements SessionAttributes {

    /**
     * The URL to connect to.
     */
    private final String theServerURL;

    /**
     * The connection timeout.
     */
    private final int theConnectionTimeout;

    /**
     * Timeout for writing a message to network.
     */
    private final int theWriteTimeout;

    /**
     * The size of the input buffer.
     */
    private final int theInputBufferSize;

    /**
     * The size of the output buffer.
     */
    private final int theOutputBufferSize;

    /**
     * The maximum size of a message.
     */
    private final int theMaximumMessageSize;

    /**
     * The initial retry policy.
     */
    private final InternalRetryPolicy theInitialRetryPolicy;

    /**
     * Reconnection timeout.
     */
    private final int reconnectionTimeout;

    /**
     * Reconnection strategy.
     */
    private final ReconnectionStrategy reconnectionStrategy;

    /**
     * The local socket address to bind to.
     */
    private final SocketAddress theLocalSocketAddress;

    /**
     * The SSLContext to use.
     */
    private final SSLContext theSSLContext;

    /**
     * The proxy server authentication to use.
     */
    private final HTTPProxyAuthentication theProxyAuth;

    /**
     * The proxy server host.
     */
    private final String theProxyHost;

    /**
     * The proxy server port.
     */
    private final int theProxyPort;

    /**
     * Server name.
     */
    private final String serverHost;

    /**
     * Server port.
     */
    private final int serverPort;

    /**
     * List of requested connector types.
     */
    private final List<Transport> requestedTransports;

    /**
     * Flag to indicate if a TLS connection should be created.
     */
    private final boolean isTransportSecure;

    /**
     * The connector path.
     */
    private final String requestPath;

    /**
     * The size of the recovery buffer.
     */
    private final int recoveryBufferSize;

    /**
     * The maximum size of the input/output queue.
     */
    private final int theMaximumQueueSize;

    /**
     * Constructor.
     *
     * @param theServerURL
     *            the URL.
     * @param theConnectionTimeout
     *            the connection timeout.
     * @param theWriteTimeout
     *            the write timeout.
     * @param theInputBufferSize
     *            the input buffer size.
     * @param theOutputBufferSize
     *            the output buffer size.
     * @param theMaximumMessageSize
     *            the maximum message size.
     * @param theRetryPolicy
     *            the retry policy.
     * @param reconnectionTimeout
     *            Reconnection timeout.
     * @param reconnectionStrategy
     *            Reconnection strategy.
     * @param theLocalSocketAddress
     *            the local address.
     * @param theSSLContext
     *            the {@link SSLContext}.
     * @param theProxyAuth
     *            the proxy server authentication.
     * @param theProxyHost
     *            the proxy server host.
     * @param theProxyPort
     *            the proxy server port.
     * @param serverHost
     *            the server host to connect to.
     * @param serverPort
     *            the server port to connect to.
     * @param requestedTransports
     *            the list of requested transports.
     * @param isTransportSecure true to request a secure transport
     * @param requestPath the connector path
     * @param recoveryBufferSize the size of the recovery buffer
     * @param theMaximumQueueSize
     *            the maximum size of the input/output queue.
     */
    SessionAttributesImpl(
        String theServerURL,
        int theConnectionTimeout,
        int theWriteTimeout,
        int theInputBufferSize,
        int theOutputBufferSize,
        int theMaximumMessageSize,
        InternalRetryPolicy theRetryPolicy,
        int reconnectionTimeout,
        ReconnectionStrategy reconnectionStrategy,
        SocketAddress theLocalSocketAddress,
        SSLContext theSSLContext,
        HTTPProxyAuthentication theProxyAuth,
        String theProxyHost,
        int theProxyPort,
        String serverHost,
        int serverPort,
        List<Transport> requestedTransports,
        boolean isTransportSecure,
        String requestPath,
        int recoveryBufferSize,
        int theMaximumQueueSize) {
        // Every other reference is stored as given with no null check. The SSLContext, proxy
        // authentication and socket address objects are shared with the caller, so only this
        // object's own fields are fixed.
        this.theServerURL = theServerURL;
        this.theConnectionTimeout = theConnectionTimeout;
        this.theWriteTimeout = theWriteTimeout;
        this.theInputBufferSize = theInputBufferSize;
        this.theOutputBufferSize = theOutputBufferSize;
        this.theMaximumMessageSize = theMaximumMessageSize;
        this.theInitialRetryPolicy = theRetryPolicy;
        this.reconnectionStrategy = reconnectionStrategy;
        // The constructor takes the timeout before the strategy, and the getters use these fields
        // under their own names, so the order of the assignments here does not matter.
        this.reconnectionTimeout = reconnectionTimeout;
        this.theLocalSocketAddress = theLocalSocketAddress;
        this.theSSLContext = theSSLContext;
        this.theProxyAuth = theProxyAuth;
        this.theProxyHost = theProxyHost;
        this.theProxyPort = theProxyPort;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        // Copies the caller's list and wraps the copy, so later changes to the caller's list never
        // show here and callers of getRequestedTransports cannot change it. A null list throws
        // NullPointerException here, because the ArrayList copy constructor reads it.
        this.requestedTransports = Collections.unmodifiableList(new ArrayList<>(requestedTransports));
        this.isTransportSecure = isTransportSecure;
        this.requestPath = requestPath;
        this.recoveryBufferSize = recoveryBufferSize;
        this.theMaximumQueueSize = theMaximumQueueSize;
    }

    @Override
    public final String getServerURL() {
        return theServerURL;
    }

    @Override
    public final int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public final int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public final int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public final int getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public final SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public final SSLContext getSslContext() {
        return theSSLContext;
    }

    @Override
    public final int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }

    @Override
    public final HTTPProxyAuthentication getHttpProxyAuth() {
        return theProxyAuth;
    }

    @Override
    public final String getHttpProxyHost() {
        return theProxyHost;
    }

    @Override
    public final int getHttpProxyPort() {
        return theProxyPort;
    }

    @Override
    public final RetryStrategy getInitialRetryStrategy() {
        // Converts the stored policy on each call. A null policy passed to the constructor fails
        // here with NullPointerException, not at construction.
        return this.theInitialRetryPolicy.toStrategy();
    }

    /**
     * Not declared by SessionAttributes. It exposes the internal policy that
     * getInitialRetryStrategy converts, for code that holds this concrete type.
     */
    public InternalRetryPolicy getInitialRetryPolicy() {
        return this.theInitialRetryPolicy;
    }

    @Override
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    @Override
    public ReconnectionStrategy getReconnectionStrategy() {
        return reconnectionStrategy;
    }

    @Override
    public String getServerHost() {
        return serverHost;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public List<Transport> getRequestedTransports() {
        // This is the unmodifiable copy made at construction, so add, remove and set on it throw
        // UnsupportedOperationException.
        return requestedTransports;
    }

    @Override
    public boolean isTransportSecure() {
        return isTransportSecure;
    }

    @Override
    public String getRequestPath() {
        return requestPath;
    }

    @Override
    public int getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    @Override
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }

}
