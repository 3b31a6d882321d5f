/*
 * Holds the settings for connecting to one server. Transport, host, port, TLS flag, path and
 * handshake factory are fixed at construction. Buffer sizes, timeouts, proxy, SSL context, local
 * address, credentials, topics and auto-acknowledge can be changed afterwards through setters.
 * Getters substitute defaults where a value is unset, marked by -1 or null. createHandshake hands
 * this object to the factory, so the setters should run before it is called. toString renders the
 * settings as a connection URI through ServerDetailsFactory.getURI.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * Encapsulation of server details used for connections.
 *
 */
@SuppressWarnings("UnusedDeclaration")
@NotThreadSafe
public final class ServerDetailsImpl implements InternalServerDetails {

    /**
     * Decides what getProtocol returns and which scheme toString prints.
     */
    private final Transport transport;

    /**
     * Whether to use secure transport (TLS).
     */
    private final boolean secure;

    /**
     * The host to connect to.
     */
    private final String host;

    /**
     * The port to connect to.
     */
    private final int port;

    /**
     * The path of the resource to retrieve.
     */
    private final String path;

    /**
     * createHandshake delegates to this factory, passing the whole object.
     */
    private final OutboundHandshakeFactory handshakeFactory;

    /**
     * The desired size of the input buffer in bytes.
     */
    private int theInputBufferSize = -1;

    /**
     * The desired size of the output buffer in bytes.
     */
    private int theOutputBufferSize = -1;

    /**
     * The chosen proxy connector.
     */
    private ProxyConnector theProxyConnector = null;

    /**
     * The maximum time to wait when writing data.
     */
    private long theWriteTimeout = -1;

    /**
     * Any SSL Context to use.
     */
    private SSLContext theSSLContext;

    /**
     * The local address from which to bind the socket.
     */
    private SocketAddress theLocalSocketAddress = null;

    /**
     * The connection timeout.
     */
    private long theConnectionTimeout = -1;

    private Credentials theCredentials;

    private TopicSet theTopics;

    /**
     * Null means never set, which isAutoAcknowledgingSpecified tells apart from an explicit false.
     */
    private Boolean thisAutoAcknowledges = null;

    public ServerDetailsImpl(
            final Transport transport,
            final String host,
            final int port,
            final boolean secure,
            final String path,
            final OutboundHandshakeFactory handshakeFactory) {

        this.transport = transport;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.path = path;
        this.handshakeFactory = handshakeFactory;
    }

    @Override
    public TransportProtocol
    getProtocol() {
        // DPT maps to TCP or TCP_SSL depending on the secure flag. HTTP_POLLING throws
        // IllegalStateException instead of returning a protocol.
        switch (transport) {
            case DPT:
                return secure
                        ? TransportProtocol.TCP_SSL
                        : TransportProtocol.TCP;
            case HTTP_DUPLEX:
                return TransportProtocol.HTTP;
            case HTTP_POLLING:
                throw new IllegalStateException("Not yet supported");
            case WEBSOCKET:
                return TransportProtocol.WS;
            default:
                throw new IllegalStateException(
                        "The protocol is not known");
        }
    }

    @Override
    public int getInputBufferSize() {
        // -1 is the unset marker and yields a default of 131072 bytes.
        return theInputBufferSize == -1
                ? 131072
                : theInputBufferSize;
    }

    @Override
    public void setInputBufferSize(final int inputBufferSize) {
        // Values from 0 to 7 are ignored and leave the previous value, so setting 4 after 1024
        // keeps 1024. Any negative value resets to the default.
        if (inputBufferSize >= 8) {
            theInputBufferSize = inputBufferSize;
        } else if (inputBufferSize < 0) {
            theInputBufferSize = -1;
        }
    }

    @Override
    public int getOutputBufferSize() {
        // The setter only ever stores -1 or a value of at least 8, so this test matches the -1
        // check in getInputBufferSize.
        return theOutputBufferSize < 0
                ? 131072
                : theOutputBufferSize;
    }

    @Override
    public void setOutputBufferSize(final int outputBufferSize) {
        if (outputBufferSize >= 8) {
            theOutputBufferSize = outputBufferSize;
        } else
            if (outputBufferSize < 0) {
            theOutputBufferSize = -1;
        }
    }

    @Override
    public long getWriteTimeout() {
        // When unset, this falls back to the global configured write timeout, which is read again
        // on every call.
        return theWriteTimeout < 0
                ? ConfigManager.getConfig().getTimeouts().getWriteTimeout()
                : theWriteTimeout;
    }

    @Override
    public void setWriteTimeout(final long newWriteTimeout) throws APIException {
        // Zero and negatives are rejected, so once a write timeout is set it cannot be reset to
        // the configured default. An accepted value is stored as whatever
        // LimitTimeouts.limitTimeout returns for it.
        if (newWriteTimeout < 1) {
            throw new APIException("Invalid timeout value " + newWriteTimeout);
        } else {
            theWriteTimeout = LimitTimeouts.limitTimeout(
                    "write timeout", newWriteTimeout);
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setProxyConnector(final ProxyConnector newProxyConnector) {
        theProxyConnector = newProxyConnector;
    }

    @Override
    public ProxyConnector getProxyConnector() {
        return theProxyConnector;
    }

    @Override
    public javax.net.ssl.SSLContext getSSLContext() {
        return theSSLContext;
    }

    @Override
    public void setSSLContext(final javax.net.ssl.SSLContext sslContext) {
        theSSLContext = sslContext;
    }

    @Override
    public void setConnectionTimeout(final long connectionTimeout) {
        // Only -1 and positive values are passed on and stored. Zero and other negatives are
        // silently ignored. The getter returns the stored value with no default substituted, so it
        // can return -1.
        if (connectionTimeout == -1 || connectionTimeout > 0) {
            theConnectionTimeout = LimitTimeouts.limitTimeout(
                    "connection timeout", connectionTimeout);
        }
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public void setCredentials(final Credentials credentials) {
        theCredentials = credentials;
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public void setTopics(final String... topics) {
        // The varargs form is wrapped in a TopicSet.
        theTopics = new TopicSet(topics);
        // An empty set is stored as null, so getTopics returns null rather than an empty set. The
        // TopicSet overload stores its argument unchanged.
        if (theTopics.isEmpty()) {
            theTopics = null;
        }
    }

    @Override
    public void setTopics(final TopicSet topics) {
        theTopics = topics;
    }

    @Override
    public TopicSet getTopics() {
        return theTopics;
    }

    @Override
    public void setAutoAcknowledging(final boolean autoAcknowledging) {
        thisAutoAcknowledges = Boolean.valueOf(autoAcknowledging);
    }

    @Override
    public boolean isAutoAcknowledging() {
        // Auto-acknowledge defaults to false when it was never set.
        if (thisAutoAcknowledges != null) {
            return thisAutoAcknowledges.booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public void setLocalSocketAddress(final SocketAddress localSocketAddress) {
        theLocalSocketAddress = localSocketAddress;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public final OutboundHandshake createHandshake() {
        // Passing this means the handshake sees the settings current at the time of the call.
        return handshakeFactory.create(this);
    }

    @Override
    public Transport getTransport() {
        return transport;
    }

    public boolean isAutoAcknowledgingSpecified() {
        return thisAutoAcknowledges != null;
    }

    @Override
    public boolean isSecureConnection() {
        return secure;
    }

    @Override
    public String toString() {
        return ServerDetailsFactory.getURI(host, port, transport, secure, path);
    }

}
