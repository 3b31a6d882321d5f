package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.InternalRetryPolicy;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.configuration.LimitTimeouts;
import com.dortaria.diffusion.proxy.NullHTTPProxyAuthentication;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * An immutable builder for a session attributes object.
 */
@Immutable
final class SessionAttributesBuilder {

    /**
     * Default session attributes.
     */
    public static final SessionAttributesBuilder DEFAULTS =
        new SessionAttributesBuilder(
            2000,
            2000,
            128 * 1024,
            128 * 1024,
            Integer.MAX_VALUE,
            InternalRetryPolicy.NO_RETRY,
            60000,
            null,
            null,
            null,
            null,
            null,
            -1,
            null,
            -1,
            Collections.singletonList(SessionAttributes.Transport.WEBSOCKET),
            false,
            "/diffusion",
            128,
            1000);

    /**
     * Connection timeout in milliseconds.
     */
    private final int theConnectionTimeout;

    /**
     * Write timeout in milliseconds.
     */
    private final int theWriteTimeout;

    /**
     * Size of the input buffer.
     */
    private final int theInputBufferSize;

    /**
     * Size of the output buffer.
     */
    private final int theOutputBufferSize;

    /**
     * Maximum message size.
     */
    private final int theMaximumMessageSize;

    /**
     * The initial connection retry attempt policy.
     */
    private final InternalRetryPolicy theInitialRetryPolicy;

    /**
     * The reconnection timeout to use when reconnecting in milliseconds.
     */
    private final int reconnectionTimeout;

    /**
     * The retry strategy to use when reconnecting.
     */
    private final ReconnectionStrategy reconnectionStrategy;

    /**
     * The local address to which the session's connection is bound.
     */
    private final SocketAddress theLocalSocketAddress;

    /**
     * Optional custom SSL context.
     */
    private final SSLContext theSSLContext;

    /**
     * Proxy Authentication Strategy.
     */
    private final HTTPProxyAuthentication theProxyAuth;

    /**
     * The hostname of the HTTP proxy.
     * May be null if no proxy is used.
     */
    private final String theProxyHost;

    /**
     * The port on the proxy host. -1 if no proxy is configured.
     */
    private final int theProxyPort;

    /**
     * The server host.
     */
    private final String serverHost;

    /**
     * The server port.
     */
    private final int serverPort;

    /**
     * The requested transports for the server.
     */
    private final List<SessionAttributes.Transport> requestedTransports;

    /**
     * The secure transports status.
     */
    private final boolean isSecure;

    /**
     * The request path of the HTTP request that initiates the web-socket
     * handshake.
     */
    private final String requestPath;

    /**
     * The number of messages to keep in the recovery buffer for recoverable
     * topic streams.
     */
    private final int recoveryBufferSize;

    /**
     * The number of messages to keep in the queue for outbound delivery
     * before topic streams are de-synchronized.
     */
    private final int theMaximumQueueSize;

    /**
     * Private Constructor.
     * @param connectionTimeout The connection timeout
     * @param writeTimeout The write timeout
     * @param inputBufferSize The input buffer size.
     * @param outputBufferSize The output buffer size.
     * @param maximumMessageSize The maximum message size.
     * @param initialRetryPolicy The initial retry policy
     * @param reconnectionTimeout The reconnection timeout.
     * @param reconnectionStrategy The reconnection strategy
     * @param localSocketAddress The local socket address
     * @param sslContext The SSL context
     * @param proxyAuth HTTP proxy authentication state
     * @param proxyHost The host name of the HTTP proxy
     * @param proxyPort The proxy port, or -1 if no proxy is configured
     * @param serverHost The server host.
     * @param serverPort The server port.
     * @param requestedTransports The requested transports.
     * @param isSecure {@code true} if the secure flag has been set.
     * @param requestPath The request path.
     * @param recoveryBufferSize The recovery buffer size.
     * @param maximumQueueSize The maximum queue size.
     */
    private SessionAttributesBuilder(
        int connectionTimeout,
        int writeTimeout,
        int inputBufferSize,
        int outputBufferSize,
        int maximumMessageSize,
        InternalRetryPolicy initialRetryPolicy,
        int reconnectionTimeout,
        ReconnectionStrategy reconnectionStrategy,
        SocketAddress localSocketAddress,
        SSLContext sslContext,
        HTTPProxyAuthentication proxyAuth,
        String proxyHost,
        int proxyPort,
        String serverHost,
        int serverPort,
        List<SessionAttributes.Transport> requestedTransports,
        boolean isSecure,
        String requestPath,
        int recoveryBufferSize,
        int maximumQueueSize) {

        // Every setter builds a new instance through this constructor, passing all twenty fields
        // in parameter order. A new field must be added to every setter's argument list in the
        // same position, or values shift silently between same-typed parameters.
        this.theConnectionTimeout = connectionTimeout;
        this.theWriteTimeout = writeTimeout;
        this.theInputBufferSize = inputBufferSize;
        this.theOutputBufferSize = outputBufferSize;
        this.theMaximumMessageSize = maximumMessageSize;
        this.theInitialRetryPolicy = initialRetryPolicy;
        this.reconnectionStrategy = reconnectionStrategy;
        this.reconnectionTimeout = reconnectionTimeout;
        this.theLocalSocketAddress = localSocketAddress;
        this.theSSLContext = sslContext;
        this.theProxyAuth = proxyAuth;
        this.theProxyHost = proxyHost;
        this.theProxyPort = proxyPort;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.requestedTransports = requestedTransports;
        this.isSecure = isSecure;
        this.requestPath = requestPath;
        this.recoveryBufferSize = recoveryBufferSize;
        this.theMaximumQueueSize = maximumQueueSize;
    }

    /**
     * Sets the connection timeout.
     * @param connectionTimeout the connection timeout in milliseconds.
     * @return the updated builder.
     * @throws IllegalArgumentException if connectionTimeout is less than 1
     */
    public SessionAttributesBuilder connectionTimeout(int connectionTimeout)
        throws IllegalArgumentException {

        // Only values of at least 1 reach LimitTimeouts.limitTimeout; the stored value is what
        // that call returns.
        if (connectionTimeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        // The receiver is left unchanged and a new builder is returned, which is what lets
        // DEFAULTS be shared as a starting point.
        return new SessionAttributesBuilder(
            LimitTimeouts.limitTimeout("connection timeout", connectionTimeout),
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize
        );
    }

    /**
     * Sets the size of the input buffer in bytes.
     * @param size the size of the buffer in bytes.
     * @return the updated builder.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    public SessionAttributesBuilder inputBufferSize(int size)
        throws IllegalArgumentException {

        // The minimum is 1024 bytes; DEFAULTS uses 128 * 1024 = 131072 bytes for both buffers.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            size,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the size of the output buffer.
     * @param size the size of the buffer in bytes.
     * @return the updated builder.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    public SessionAttributesBuilder outputBufferSize(int size)
        throws IllegalArgumentException {

        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            size,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the local socket address.
     * @param address the local address to which the session's connection is
     *     to be bound.
     * @return the updated builder.
     */
    public SessionAttributesBuilder localSocketAddress(
        final SocketAddress address) {

        // No check is made on the address; null is stored as given, which is also the DEFAULTS
        // value.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            address,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the SSL context.
     * @param context the SSL context used by the session.
     * @return the updated builder.
     */
    public SessionAttributesBuilder sslContext(final SSLContext context) {
        // A null context is rejected here. To fall back to SSLContext.getDefault(), leave this
        // unset, since only a null field triggers the fallback.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            Objects.requireNonNull(context, "context is null"),
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the write timeout.
     * @param writeTimeout the writeTimeout of the session in milliseconds.
     * @return the updated builder.
     * @throws IllegalArgumentException if writeTimeout is less than 1
     */
    public SessionAttributesBuilder writeTimeout(int writeTimeout)
        throws IllegalArgumentException {

        // Same rule as the connection timeout: values below 1 are rejected before limitTimeout is
        // applied.
        if (writeTimeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                LimitTimeouts.limitTimeout("write timeout", writeTimeout),
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the maximum message size.
     * @param maximumMessageSize the maximum message size in bytes.
     * @return the updated builder.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    public SessionAttributesBuilder maximumMessageSize(
        int maximumMessageSize) throws IllegalArgumentException {

        // Same 1024-byte floor as the buffers. DEFAULTS uses Integer.MAX_VALUE, so the size is
        // effectively unlimited until this is called.
        if (maximumMessageSize < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            maximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the reconnection strategy to be used by the client.
     * @param strategy the reconnection strategy
     * @return the updated builder.
     */
    public SessionAttributesBuilder reconnectionStrategy(
        final ReconnectionStrategy strategy) {

        // Null is rejected here, but DEFAULTS carries a null strategy, so built attributes hold
        // null unless this was called.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            Objects.requireNonNull(strategy, "strategy is null"),
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);

    }

    /**
     * Sets the initial retry policy to be used by the client.
     * @param retryPolicy the retry policy.
     * @return the updated builder.
     */
    public SessionAttributesBuilder initialRetryPolicy(
        final InternalRetryPolicy retryPolicy) throws IllegalArgumentException {

        // Unlike the reconnection strategy, the policy is not checked for null and is stored as
        // given.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            retryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);

    }

    /**
     * Sets the reconnection timeout.
     * @param timeout the reconnection timeout in milliseconds.
     * @return the updated builder.
     */
    public SessionAttributesBuilder reconnectionTimeout(
        int timeout) throws IllegalArgumentException {

        // No range check is made here; any int, including zero or a negative value, is stored as
        // given.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            timeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);

    }

    /**
     * Sets the http proxy information.
     * @param host The hostname of the http proxy server
     * @param port HTTP proxy port number (0-65535).
     * @return the updated builder.
     * @throws IllegalArgumentException if the proxy port is not valid
     */
    public SessionAttributesBuilder httpProxy(
            String host,
            int port)
        throws IllegalArgumentException {

        // The two-argument form uses NullHTTPProxyAuthentication.INSTANCE rather than null for the
        // authentication.
        return httpProxy(host, port, NullHTTPProxyAuthentication.INSTANCE);
    }

    /**
     * Sets the http proxy information.
     * @param host The hostname of the http proxy server
     * @param port HTTP proxy port number (0-65535).
     * @param authentication The authentication strategy.
     * @return the updated builder.
     * @throws IllegalArgumentException if the proxy port is not valid
     */
    public SessionAttributesBuilder httpProxy(
            String host,
            int port,
            HTTPProxyAuthentication authentication)
        throws IllegalArgumentException {

        // The port is checked before the host, so an out-of-range port gives
        // IllegalArgumentException even when the host is null. Both 0 and 65535 are accepted.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException(
                "Invalid proxy port : " + port);
        }

        // The host must be non-null, but the authentication is stored unchecked. Until this is
        // called the proxy host stays null and the port stays -1, as in DEFAULTS.
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                authentication,
                Objects.requireNonNull(host),
                port,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the host name of the Diffusion server. A host must be configured
     * before {@link #build()} is called.
     * @param serverHost the host name of the Diffusion server.
     * @return the updated builder.
     */
    public SessionAttributesBuilder serverHost(final String serverHost) {
        // Only null is rejected; the host string is not otherwise validated here.
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                Objects.requireNonNull(serverHost, "host is null"),
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the port of the Diffusion server. If no port is configured then
     * 443 is assumed for secure connections and 80 otherwise.
     * @param serverPort the port of the Diffusion server in the range 0-65535.
     * @return the updated builder.
     * @throws IllegalArgumentException if the port is not in the range 0-65535.
     */
    public SessionAttributesBuilder serverPort(final int serverPort) {
        // Both ends of 0-65535 are accepted. Once any port is set, the 443/80 default chosen from
        // the secure flag no longer applies.
        if (serverPort < 0 || serverPort > 65535) {
            throw new IllegalArgumentException(
                "Invalid server port : " + serverPort);
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the requested transports for the Diffusion client.
     * @param transports the requested server transports.
     * @return the updated builder.
     * @throws IllegalArgumentException if no requested transport is given.
     * @throws NullPointerException if the transports or any of them is null.
     */
    public SessionAttributesBuilder requestedTransports(
            final SessionAttributes.Transport... transports) {
        Objects.requireNonNull(transports, "transports is null");

        // An array length is never negative, so this only catches an empty varargs call such as
        // requestedTransports().
        if (transports.length <= 0) {
            throw new IllegalArgumentException("No transports requested");
        }

        // Order is kept, because the first transport in the list is the one used for the display
        // URI.
        final List<SessionAttributes.Transport> transportList =
            Arrays.asList(transports);

        // Arrays.asList accepts null elements, so nulls are rejected here explicitly. The
        // exception type matches the null check on the array itself.
        if (transportList.contains(null)) {
            throw new NullPointerException(
                "The requested transports include null");
        }

        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            transportList,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets whether the Diffusion client should attempt to establish a secure
     * connection to the server.
     * @param secure {@code true} if the client should attempt to establish a
     * secure connection; otherwise, {@code false}.
     * @return the updated builder.
     */
    public SessionAttributesBuilder secureTransport(final boolean secure) {
        // The flag chooses the default port in getTargetServerPort and is passed into the display
        // URI; build(String) takes it from the URL instead.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryPolicy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            secure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Sets the request path that the Diffusion client uses when submitting web
     * socket handshake requests.
     * <B>
     * The request path must start with the character '/' and end with the
     * characters '/diffusion'.
     * </B>
     * @param path The web socket request path
     * @return the updated builder.
     * @throws IllegalArgumentException if the request path does not
     * begin with the '/' character or does not end with the
     * '/diffusion' characters.
     */
    public SessionAttributesBuilder requestPath(
            final String path) {
        Objects.requireNonNull(path, "path is null");

        // For example, "/diffusion" and "/app/diffusion" pass both checks, while "app/diffusion"
        // fails here and "/app/diffusion/" fails the next check.
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException(
                "The request path must begin with '/'");
        }

        if (!path.endsWith("/diffusion")) {
            throw new IllegalArgumentException(
                "The request path must end with '/diffusion'");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                path,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the size of the recovery log to use for recoverable topic streams.
     * @param recoveryBufferSize The size of the recovery buffer
     * @return The updated builder
     * @throws IllegalArgumentException If the recovery buffer size is negative
     */
    public SessionAttributesBuilder recoveryBufferSize(
            final int recoveryBufferSize) {

        // Zero is accepted, unlike the queue size below; DEFAULTS uses 128.
        if (recoveryBufferSize < 0) {
            throw new IllegalArgumentException(
                "The recovery buffer size cannot be negative ["
                    + recoveryBufferSize + "]");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Sets the maximum number of queued messages on a client topic stream
     * before the topic stream becomes de-synchronized.
     * <p>
     * Defaults to 1000
     * @param maximumQueueSize The size of the outbound queue
     * @return The updated builder
     * @throws IllegalArgumentException If the maximum queue size is less
     * than 1
     */
    public SessionAttributesBuilder maximumQueueSize(
            final int maximumQueueSize) {

        // Zero is rejected, so at least one message can always be queued; DEFAULTS uses 1000.
        if (maximumQueueSize < 1) {
            throw new IllegalArgumentException(
                "The maximum queue size must be positive ["
                    + maximumQueueSize + "]");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                maximumQueueSize);
    }

    /**
     * Builds a session attributes object with the specified Diffusion server
     * URL.
     * @param serverURL the Diffusion server URL.
     * @return the session attributes.
     * @throws IllegalArgumentException if the URL is not valid.
     * @throws IllegalStateException if no SSL context has been configured and
     * the default SSL context cannot be found
     */
    public SessionAttributes build(final String serverURL)
        throws IllegalArgumentException, IllegalStateException {

        // The SSL context is resolved before the URL is looked at, so even a URL for a non-secure
        // connection fails with IllegalStateException if no context is configured and the default
        // cannot be obtained.
        final SSLContext sslContext = getSslContext();

        // Create the DiffusionURI object to get the transport and secure
        // values for the session attributes.
        final DiffusionURI diffusionURI = DiffusionURI.parse(serverURL);
        final SessionAttributes.Transport transport =
            diffusionURI.getTransport();

        // Host, port, transport, secure flag and path all come from the parsed URL. Whatever was
        // set through serverHost, serverPort, requestedTransports, secureTransport or requestPath
        // is not used on this path, and the transport list always holds exactly one entry.
        return
            new SessionAttributesImpl(
                Objects.requireNonNull(serverURL, "serverURL is null"),
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                sslContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                diffusionURI.getHost(),
                diffusionURI.getPort(),
                Collections.singletonList(transport),
                diffusionURI.isSecure(),
                diffusionURI.getPath(),
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Builds a session attributes object with the configured host name and
     * port.
     * @return the session attributes.
     * @throws IllegalStateException if no host has been configured or if no
     * SSL context has been configured and the default SSL context cannot be
     * found
     */
    public SessionAttributes build() {
        // DEFAULTS leaves the host null, so building without a URL requires serverHost to have
        // been called first.
        if (serverHost == null) {
            throw new IllegalStateException(
                "The server host must be configured or a URI provided");
        }

        // The port is resolved once and used for both the display URI and the attributes, so the
        // two always agree.
        final int targetServerPort = getTargetServerPort();
        final SSLContext sslContext = getSslContext();

        return
            new SessionAttributesImpl(
                getDisplayURI(targetServerPort, requestPath),
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                theInitialRetryPolicy,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                sslContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                targetServerPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Gets the correct SSL context.
     *
     * @return The configured SSL context, or the default one if none is set.
     */
    private SSLContext getSslContext() {
        final SSLContext sslContext;

        // A null field means no context was set; the default is fetched on every build rather than
        // stored in the builder.
        if (theSSLContext == null) {
            try {
                sslContext = SSLContext.getDefault();
            }
            catch (final NoSuchAlgorithmException ex) {
                // NoSuchAlgorithmException is checked, so it is rethrown unchecked with the cause
                // kept.
                throw new IllegalStateException(
                    "Unable to get default SSL context", ex);
            }
        }
        else {
            sslContext = theSSLContext;
        }

        return sslContext;
    }

    /**
     * Gets the server port to connect to.
     *
     * @return The configured server port, or the default port for the
     * secure flag if none is configured.
     */
    private int getTargetServerPort() {
        // -1 is the unset marker carried by DEFAULTS and cannot be passed to serverPort. Unset and
        // secure gives 443, unset and not secure gives 80, and serverPort(8080) gives 8080
        // whatever the secure flag is. An explicit 0 is kept as 0.
        return serverPort == -1 ? (isSecure ? 443 : 80) : serverPort;
    }

    /**
     * Gets the display URI from the properties set.
     *
     * @param targetServerPort  The server port.
     * @param requestPath The request path of the HTTP request that initiates
     *                    the web-socket handshake.
     *
     * @return The display URI.
     */
    private String getDisplayURI(int targetServerPort, String requestPath) {
        // The display URI uses only the first requested transport. The list is never empty,
        // because DEFAULTS holds one transport and requestedTransports rejects an empty array.
        SessionAttributes.Transport firstTransport = requestedTransports.get(0);
        return ServerDetailsFactory.getURI(
            serverHost, targetServerPort, firstTransport, isSecure,
            requestPath);
    }
}
