package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.configuration.LimitTimeouts;
import com.dortaria.diffusion.proxy.NullHTTPProxyAuthentication;
import com.dortaria.diffusion.util.Objects;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * A builder of {@link SessionAttributes}.
 *
 */
@Immutable
final class SessionAttributesBuilder {

    /**
     * Reference to a default session attributes object.
     */
    public static final SessionAttributesBuilder DEFAULTS =
            new SessionAttributesBuilder(
                    2000, // connection timeout
                    2000, // write timeout
                    128 * 1024, // input buffer size
                    128 * 1024, // output buffer size
                    32 * 1024, // maximum message size
                    60000, // reconnection timeout
                    null, // default reconnection strategy
                    null, // local socket address
                    null, // ssl context
                    null, // http proxy auth
                    null, // http proxy host
                    -1, // http proxy port
                    null, // server host
                    -1, // server port
                    Collections.singletonList(
                            Transport.WEBSOCKET
                    ), // requestedTransports
                    false, //secure
                    null, // request path
                    128, // recovery buffer size
                    1000 // maximum queue size
            );

    /**
     * The connection timeout.
     */
    private final int theConnectionTimeout;

    /**
     * The write timeout.
     */
    private final int theWriteTimeout;

    /**
     * The input buffer size (bytes).
     */
    private final int theInputBufferSize;

    /**
     * The output buffer size (bytes).
     */
    private final int theOutputBufferSize;

    /**
     * The maximum message size (bytes).
     */
    private final int theMaximumMessageSize;

    /**
     * The reconnection timeout.
     */
    private final int reconnectionTimeout;

    /**
     * The {@link ReconnectionStrategy}.
     */
    private final ReconnectionStrategy reconnectionStrategy;

    /**
     * The local socket address.
     */
    private final SocketAddress theLocalSocketAddress;

    /**
     * The SSL context.
     */
    private final SSLContext theSSLContext;

    /**
     * The HTTP proxy's authentication.
     */
    private final HTTPProxyAuthentication theProxyAuth;

    /**
     * The HTTP proxy's host.
     */
    private final String theProxyHost;

    /**
     * The HTTP proxy's port.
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
     * The transports requested at connection.
     */
    private final List<Transport> requestedTransports;

    /**
     * Indicator of whether or not a secure connection is required.
     */
    private final boolean isSecure;

    /**
     * The HTTP request path.
     */
    private final String requestPath;

    /**
     * The size (in bytes) of the recovery buffer.
     */
    private final int recoveryBufferSize;

    /**
     * The maximum permitted size of the session queue.
     */
    private final int theMaximumQueueSize;

    /**
     * Constructor.
     */
    private SessionAttributesBuilder(
            int connectionTimeout,
            int writeTimeout,
            int inputBufferSize,
            int outputBufferSize,
            int maximumMessageSize,
            int reconnectionTimeout,
            ReconnectionStrategy reconnectionStrategy,
            SocketAddress localSocketAddress,
            SSLContext sslContext,
            HTTPProxyAuthentication proxyAuth,
            String proxyHost,
            int proxyPort,
            String serverHost,
            int serverPort,
            List<Transport> requestedTransports,
            boolean isSecure,
            String requestPath,
            int recoveryBufferSize,
            int maximumQueueSize) {

        // Builders are immutable: every setter returns a new builder and leaves this one
        // untouched, so DEFAULTS can be shared and reused as the starting point. A server port of
        // -1 and a null server host or request path mean "not configured", and build() fills in
        // defaults for them. The default buffer sizes are 128 * 1024 = 131072 bytes each. The
        // default maximum message size is 32 * 1024 = 32768 bytes.
        super();

        this.theConnectionTimeout = connectionTimeout;
        this.theWriteTimeout = writeTimeout;
        this.theInputBufferSize = inputBufferSize;
        this.theOutputBufferSize = outputBufferSize;
        this.theMaximumMessageSize = maximumMessageSize;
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
     * Assigns the provided timeout to the connection timeout attribute.
     *
     * @param timeout the timeout in milliseconds.
     *
     * @return a new SessionAttributesBuilder with the new connection timeout.
     *
     * @throws IllegalArgumentException if timeout is invalid.
     */
    public SessionAttributesBuilder connectionTimeout(
            int timeout)
                    throws IllegalArgumentException {
        // Zero and negative timeouts are rejected. An accepted value is stored as returned by
        // LimitTimeouts.limitTimeout, not necessarily as passed.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        return new SessionAttributesBuilder(
                LimitTimeouts.limitTimeout("connection timeout", timeout),
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided size to the input buffer size attribute.
     *
     * @param size the input buffer size in bytes.
     *
     * @return a new SessionAttributesBuilder with the new input buffer size.
     *
     * @throws IllegalArgumentException if size is invalid.
     */
    public SessionAttributesBuilder inputBufferSize(
            int size)
                    throws IllegalArgumentException {
        // Sizes below 1024 bytes are rejected. No upper bound is checked here.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                size,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided size to the output buffer size attribute.
     *
     * @param size the output buffer size in bytes.
     *
     * @return a new SessionAttributesBuilder with the new output buffer size.
     *
     * @throws IllegalArgumentException if size is invalid.
     */
    public SessionAttributesBuilder outputBufferSize(
            int size)
                    throws IllegalArgumentException {
        // This has the same 1024-byte lower bound as the input buffer size, and no upper bound.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                size,
                theMaximumMessageSize,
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
     * Assigns the provided {@link SocketAddress address} to the local
     * socket address attribute.
     *
     * @param address the socket address (an internet protocol address and
     *        port) to assign.
     *
     * @return a new SessionAttributesBuilder with the new local socket
     *         address.
     */
    public SessionAttributesBuilder localSocketAddress(
            SocketAddress address) {
        // Any address is stored as given, including null.
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided {@link SSLContext SSL context} to the SSL context
     * attribute.
     *
     * @param context the SSL context to assign.
     *
     * @return a new SessionAttributesBuilder with the provided SSL context.
     *
     * @throws IllegalArgumentException if context is <code>null</code>.
     */
    public SessionAttributesBuilder sslContext(
            SSLContext context)
                    throws IllegalArgumentException {
        // Null is rejected. Once a context has been set, this builder cannot go back to the JVM
        // default that getSslContext uses when none is set.
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                context,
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
     * Assigns the provided timeout to the write timeout attribute.
     *
     * @param timeout the timeout in milliseconds.
     *
     * @return a new SessionAttributesBuilder with the new write timeout.
     *
     * @throws IllegalArgumentException if timeout is invalid.
     */
    public SessionAttributesBuilder writeTimeout(
            int timeout)
                    throws IllegalArgumentException {
        // The rule is the same as for the connection timeout: values below 1 are rejected, and the
        // stored value is what LimitTimeouts.limitTimeout returns.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                LimitTimeouts.limitTimeout("write timeout", timeout),
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided size (in bytes) to the maximum message size
     * attribute.
     *
     * @param size the size (in bytes) of the maximum message size.
     *
     * @return a new SessionAttributesBuilder with the new maximum message
     *         size.
     *
     * @throws IllegalArgumentException if size is invalid.
     */
    public SessionAttributesBuilder maximumMessageSize(
            int size)
                    throws IllegalArgumentException {
        // Sizes below 1024 bytes are rejected. In build(String), this size is also handed to
        // ServerDetailsFactory when the URL is parsed.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                size,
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
     * Assigns the provided strategy to the reconnection strategy attribute.
     *
     * @param strategy the strategy to assign.
     *
     * @return a new SessionAttributesBuilder with the new reconnection
     *         strategy.
     *
     * @throws IllegalArgumentException if strategy is invalid.
     */
    public SessionAttributesBuilder reconnectionStrategy(
            ReconnectionStrategy strategy)
                    throws IllegalArgumentException {
        // Null is rejected. A null strategy therefore only ever comes from DEFAULTS.
        if (strategy == null) {
            throw new IllegalArgumentException("strategy is null");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                strategy,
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
     * Assigns the provided timeout to the reconnection timeout attribute.
     *
     * @param timeout the timeout in milliseconds.
     *
     * @return a new SessionAttributesBuilder with the new reconnection
     *         timeout.
     */
    public SessionAttributesBuilder reconnectionTimeout(
            int timeout)
                    throws IllegalArgumentException {
        // The value is stored without any range check.
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided host and port to the HTTP proxy attributes.
     *
     * @param host the proxy's host.
     * @param port the proxy's port.
     *
     * @return a new SessionAttributesBuilder with the new proxy attributes.
     *
     * @throws IllegalArgumentException if the port is invalid.
     */
    public SessionAttributesBuilder httpProxy(
            String host,
            int port)
                    throws IllegalArgumentException {
        // Delegates with NullHTTPProxyAuthentication.INSTANCE, so this overload never stores a
        // null authentication.
        return httpProxy(host, port, NullHTTPProxyAuthentication.INSTANCE);
    }

    /**
     * Assigns the provided host, port, and authentication to the HTTP proxy
     * attributes.
     *
     * @param host the proxy's host.
     * @param port the proxy's port.
     * @param auth the proxy's authentication scheme.
     *
     * @return a new SessionAttributesBuilder with the new proxy attributes.
     *
     * @throws IllegalArgumentException if the port is invalid.
     */
    public SessionAttributesBuilder httpProxy(
            String host,
            int port,
            HTTPProxyAuthentication auth)
                    throws IllegalArgumentException {
        // Ports 0 to 65535 are accepted, including 0. The host goes through Objects.requireNonNull
        // below. The authentication is stored without a check.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid proxy port : " + port);
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                auth,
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
     * Assigns the provided host to the server host attribute.
     *
     * @param host the server's host.
     *
     * @return a new SessionAttributesBuilder with the new server host
     *         attribute.
     */
    public SessionAttributesBuilder serverHost(
            String host) {
        // Null is rejected but an empty string is not. This host is used only by build();
        // build(String) takes the host from the URL instead.
        if (host == null) {
            throw new IllegalArgumentException(
                    "The host cannot be null");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                host,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Assigns the provided port to the server port attribute.
     *
     * @param port the server's port.
     *
     * @return a new SessionAttributesBuilder with the new server port
     *         attribute.
     *
     * @throws IllegalArgumentException if port is invalid.
     */
    public SessionAttributesBuilder serverPort(
            int port) {
        // Both 0 and 65535 are accepted and -1 is rejected. Once a port is set, it cannot return
        // to "not configured", so build() no longer infers 80 or 443.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException(
                    "Invalid server port : " + port);
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                port,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Assigns the provided transports to the requested transports attribute.
     *
     * @param transports the transports to assign.
     *
     * @return a new SessionAttributesBuilder with the new requested transports
     *         attribute.
     */
    public SessionAttributesBuilder requestedTransports(
            Transport... transports) {
        // These three checks guarantee a non-empty list with no null entries. getDisplayURI relies
        // on this when it reads element 0.
        if (transports == null) {
            throw new IllegalArgumentException(
                    "The transports cannot be null");
        }
        if (transports.length <= 0) {
            throw new IllegalArgumentException(
                    "No transports requested");
        }
        // The order given is kept. The first transport decides the shape of the display URI in
        // build().
        List<Transport> transportList = Arrays.asList(transports);
        if (transportList.contains(null)) {
            throw new IllegalArgumentException(
                    "The requested transports include null");
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns secure status to the secure attribute.
     *
     * @param secure indicating whether the connection is to be secure.
     *
     * @return a new SessionAttributesBuilder with the new secure attribute.
     */
    public SessionAttributesBuilder secureTransport(
            boolean secure) {
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
     * Assigns the provided request path to the request path attribute.
     *
     * @param path the HTTP request path.
     *
     * @return a new SessionAttributesBuilder with the new request path.
     */
    public SessionAttributesBuilder requestPath(
            String path) {
        // For example, "/diffusion" and "/ws/diffusion" pass. "diffusion" fails the leading-slash
        // check and "/ws" fails the suffix check. Because null is rejected, a set path cannot be
        // reset to the "/diffusion" default of build().
        if (path == null) {
            throw new IllegalArgumentException(
                    "The request path cannot be null");
        }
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
     * Assigns the provided size to the recovery buffer size attribute.
     *
     * @param size the size (in bytes) of the recovery buffer.
     *
     * @return a new SessionAttributesBuilder with the new recovery buffer
     *         size.
     */
    public SessionAttributesBuilder recoveryBufferSize(
            int size) {
        // Zero is accepted; only negative sizes are rejected.
        if (size < 0) {
            throw new IllegalArgumentException(
                    "The recovery buffer size cannot be negative [" + size + ']');
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
                size,
                theMaximumQueueSize);
    }

    /**
     * Assigns the provided size to the maximum queue size attribute.
     *
     * @param size the maximum number of messages that a queue can contain.
     *
     * @return a new SessionAttributesBuilder with the new maximum queue size.
     *
     * @throws IllegalArgumentException if the maximum queue size is not a
     *         positive number.
     */
    public SessionAttributesBuilder maximumQueueSize(
            int size) {
        // The size must be at least 1, so an empty queue limit is rejected.
        if (size < 1) {
            throw new IllegalArgumentException(
                    "The maximum queue size must be positive [" + size + ']');
        }

        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
                size);
    }

    /**
     * Build a SessionAttributes instance.
     *
     * @param serverURL the URL to connect to.
     *
     * @return a new SessionAttributes instance based on the configuration of
     *         the builder together with the provided server URL.
     *
     * @throws IllegalArgumentException if the server URL is <code>null</code>.
     * @throws IllegalStateException if the default SSL context cannot be
     *         determined.
     */
    public SessionAttributes build(
            String serverURL)
                    throws IllegalArgumentException, IllegalStateException {
        // The null check comes before anything else, so a null URL is reported even when the SSL
        // context could not be resolved.
        if (serverURL == null) {
            throw new IllegalArgumentException(
                    "The server URL cannot be null");
        }

        // The SSL context is resolved even for a non-secure URL. If no context was set and the JVM
        // default is unavailable, this throws IllegalStateException.
        SSLContext sslContext = getSslContext();
        // Host, port, transport, security and path all come from the parsed URL. Any serverHost,
        // serverPort, requestedTransports, secureTransport or requestPath set on this builder is
        // ignored by this form of build.
        InternalServerDetails details =
                new ServerDetailsFactory(this.theMaximumMessageSize).create(serverURL);
        Transport transport = details.getTransport();

        // The transport list always has exactly one entry, the one derived from the URL. DPT gets
        // an empty path; every other transport keeps the URL's path.
        return new SessionAttributesImpl(
                serverURL,
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
                reconnectionTimeout,
                reconnectionStrategy,
                theLocalSocketAddress,
                sslContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                details.getHost(),
                details.getPort(),
                Collections.singletonList(transport),
                details.isSecureConnection(),
                transport == Transport.DPT ? "" : details.getPath(),
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * Build a SessionAttributes instance.
     *
     * @return a new SessionAttributes instance based on the configuration of
     *         the builder.
     *
     * @throws IllegalStateException if the server host has not been configured
     *         or the default SSL context cannot be determined.
     */
    public SessionAttributes build()
        throws IllegalStateException {
        // Unlike build(String), this form has no URL to fall back on, so a host is mandatory.
        if (serverHost == null) {
            throw new IllegalStateException(
                    "The server host must be configured or a URI provided");
        }

        // The port is resolved before the SSL context. When both would fail, the error about a
        // missing DPT port is the one thrown.
        int targetServerPort = getTargetServerPort();
        SSLContext sslContext = getSslContext();
        // "/diffusion" is used when no path was set. A path set through requestPath also ends with
        // "/diffusion".
        String path = requestPath == null ? "/diffusion" : requestPath;

        // The display URI reflects only the first requested transport. The path is replaced by ""
        // when no HTTP-based transport was requested, for example when only DPT is in the list.
        return new SessionAttributesImpl(
                getDisplayURI(targetServerPort, path),
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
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
                isRequestingHttpBasedTransport() ? path : "",
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * An explicitly set context always wins. Otherwise SSLContext.getDefault is used, and its
     * checked NoSuchAlgorithmException is wrapped in IllegalStateException.
     */
    private SSLContext getSslContext() {
        SSLContext sslContext;
        if (theSSLContext == null) {
            try {
                sslContext = SSLContext.getDefault();
            }
            catch (NoSuchAlgorithmException ex) {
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
     * A server port of -1 means none was configured. With an unset port, secure gives 443 and
     * non-secure gives 80; an explicit port is returned unchanged. DPT has no inferred default, so
     * if DPT is anywhere in the list, an unset port throws IllegalArgumentException.
     */
    private int getTargetServerPort() {
        boolean requestingDPT =
                requestedTransports.contains(Transport.DPT);

        if (requestingDPT && serverPort == -1) {
            throw new IllegalArgumentException(
                    "The transport DPT has been requested but a port has not " +
                    "been configured. Unable to infer default ports.");
        }

        // The outer condition tests for an unset port. The inner one picks 443 or 80 from
        // isSecure.
        return
                serverPort == -1 ?
                        isSecure ? 443 : 80 :
                        serverPort;
    }

    /**
     * This is true if any of the three HTTP-based transports is present, even alongside DPT. A
     * list holding only DPT gives false.
     */
    private boolean isRequestingHttpBasedTransport() {
        return
                requestedTransports.contains(Transport.WEBSOCKET) ||
                requestedTransports.contains(Transport.HTTP_POLLING) ||
                requestedTransports.contains(Transport.HTTP_DUPLEX);
    }

    /**
     * Only the first transport shapes the URI. For example, with [HTTP_POLLING, WEBSOCKET] the
     * display URI follows HTTP_POLLING even though both were requested.
     */
    private String getDisplayURI(
            int targetServerPort,
            String path) {

        // This element always exists: the default list holds WEBSOCKET, and requestedTransports
        // rejects an empty array.
        Transport firstTransport = requestedTransports.get(0);
        return
                ServerDetailsFactory.getURI(
                        serverHost,
                        targetServerPort,
                        firstTransport,
                        isSecure,
                        path);
    }
}
