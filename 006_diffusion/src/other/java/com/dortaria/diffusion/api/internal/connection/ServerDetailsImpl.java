package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.connection.TransportProtocol;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Base implementation of the details needed to connect to a server.
 */
public abstract class ServerDetailsImpl implements ServerDetails {

    /**
     * The protocol.
     */
    private TransportProtocol theProtocol;

    /**
     * The connection timeout.
     */
    private long theConnectionTimeout = -1;

    /**
     * The Credentials
     */
    private Credentials theCredentials;

    /**
     * The Topics.
     */
    private TopicSet theTopics;

    /**
     * The inputBufferSize.
     */
    private int theInputBufferSize = -1;

    /**
     * The outputBufferSize.
     */
    private int theOutputBufferSize = -1;

    /**
     * The host.
     */
    private String theHost = "localhost";

    /**
     * The port.
     */
    private int thePort = 0;

    /**
     * The proxy connector.
     */
    private ProxyConnector theProxyConnector = null;

    /**
     * The write timeout
     */
    private long theWriteTimeout = -1;

    /**
     * The SSL context.
     */
    private SSLContext theSSLContext;

    /**
     * Does this client auto acknowledge? Null if not specified.
     */
    private Boolean thisAutoAcknowledges = null;

    /** Local socket address to bind to if any */
    private SocketAddress theLocalSocketAddress = null;

    /**
     * Instantiates a new server details.
     *
     */
    ServerDetailsImpl(TransportProtocol protocol) {
        theProtocol = protocol;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getProtocol()
     */
    @Override
    public final TransportProtocol getProtocol() {
        return theProtocol;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getInputBufferSize()
     */
    @Override
    public final int getInputBufferSize() {
        // The -1 sentinel is resolved against the VM maximum message size on every call, not
        // captured when set.
        if (theInputBufferSize == -1) {
            return DiffusionVM.INSTANCE.getMaximumMessageSize();
        }
        return theInputBufferSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#setInputBufferSize(int)
     */
    @Override
    public final void setInputBufferSize(int theInputBufferSize) {
        // Sizes 0 to 7 are ignored and the previous setting is kept. Any negative value resets to
        // -1, which means "use the default". For example, set(4) changes nothing and set(-5)
        // stores -1.
        if (theInputBufferSize >= 8) {
            this.theInputBufferSize = theInputBufferSize;
        } else if (theInputBufferSize < 0) {
            this.theInputBufferSize = -1;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getOutputBufferSize()
     */
    @Override
    public final int getOutputBufferSize() {
        // This tests < 0 where the input getter tests == -1. The two are equivalent because the
        // setter only ever stores -1 or a value of 8 or more.
        if (theOutputBufferSize < 0) {
            return DiffusionVM.INSTANCE.getMaximumMessageSize();
        }
        return theOutputBufferSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#setOutputBufferSize(int)
     */
    @Override
    public final void setOutputBufferSize(int theOutputBufferSize) {
        if (theOutputBufferSize >= 8) {
            this.theOutputBufferSize = theOutputBufferSize;
        } else if (theOutputBufferSize < 0) {
            this.theOutputBufferSize = -1;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getWriteTimeout()
     */
    @Override
    public final long getWriteTimeout() {
        if (theWriteTimeout < 0) {
            // The configured default is read on every call, so config changes apply to details
            // that have no explicit timeout.
            return ConfigManager.getConfig().getTimeouts().getWriteTimeout();
        } else {
            return theWriteTimeout;
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#setWriteTimeout(long)
     */
    @Override
    public final void setWriteTimeout(long writeTimeout) throws APIException {
        // Unlike the buffer setters, bad values throw rather than being ignored. Zero and
        // negatives are rejected, so once set, the timeout cannot be returned to the configured
        // default.
        if (writeTimeout < 1) {
            throw new APIException("Invalid timeout value " + writeTimeout);
        }
        theWriteTimeout = writeTimeout;
    }

    /*
     * Sets the host; a null host is ignored.
     */
    final void setHostInternal(String host) {
        // A null host keeps the current value, which starts as "localhost".
        if (host != null) {
            theHost = host;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getHost()
     */
    @Override
    public final String getHost() {
        return theHost;
    }

    /*
     * Sets the port.
     */
    final void setPortInternal(int port) {
        // Not range-checked; the default is 0.
        this.thePort = port;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getPort()
     */
    @Override
    public final int getPort() {
        return thePort;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#setProxyConnector(com.dortaria.diffusion.
     * api.connection.ProxyConnector)
     */
    @Override
    public final void setProxyConnector(ProxyConnector proxyConnector) {
        this.theProxyConnector = proxyConnector;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.connection.ServerDetails#getProxyConnector()
     */
    @Override
    public final ProxyConnector getProxyConnector() {
        return theProxyConnector;
    }

    @Override
    public final SSLContext getSSLContext() {
        return theSSLContext;
    }

    @Override
    public final void setSSLContext(SSLContext context) {
        this.theSSLContext = context;
    }

    @Override
    public final void setConnectionTimeout(long milliseconds) {
        // Only -1 (unset) or a positive value is stored; 0 and other negatives are silently
        // ignored. The getter returns -1 as-is, without substituting a default.
        if (milliseconds == -1 || milliseconds > 0) {
            this.theConnectionTimeout = milliseconds;
        }
    }

    @Override
    public final long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public final void setCredentials(Credentials credentials) {
        this.theCredentials = credentials;
    }

    @Override
    public final Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public final void setTopics(String... topicPaths) {
        // An empty path list stores null rather than an empty set, so callers treat null as "no
        // topics". The TopicSet overload below stores whatever it is given.
        theTopics = new TopicSet(topicPaths);
        if (theTopics.isEmpty()) {
            theTopics = null;
        }
    }

    @Override
    public final void setTopics(TopicSet topics) {
        theTopics = topics;
    }

    @Override
    public final TopicSet getTopics() {
        return theTopics;
    }

    @Override
    public final void setAutoAcknowledging(boolean autoAcknowledging) {
        // Stored boxed so that isAutoAcknowledgingSpecified can tell an explicit false from never
        // set.
        this.thisAutoAcknowledges = autoAcknowledging;
    }

    @Override
    public final boolean isAutoAcknowledging() {
        // Unset reads as false, the same as an explicit false.
        if (thisAutoAcknowledges != null) {
            return thisAutoAcknowledges;
        } else {
            return false;
        }
    }

    @Override
    public final SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public final void setLocalSocketAddress(SocketAddress localSocketAddress) {
        this.theLocalSocketAddress = localSocketAddress;
    }

    /**
     * Whether auto acknowledge has been specified or not.
     * @return {@code true} if specified auto acknowledge, {@code false} otherwise
     */
    final public boolean isAutoAcknowledgingSpecified() {
        return thisAutoAcknowledges != null;
    }

    /**
     * Return true if the server details represent a TCP connection.
     * TCP subclasses should override this method to return true, ensuring that
     * isTCP returns false in the default case.
     */
    public boolean isTCP() {
        return false;
    }

    /**
     * Return true if the server details represent a HTTP connection.
     * HTTP subclasses should override this method to return true, ensuring that
     * isHTTP returns false in the default case.
     */
    public boolean isHTTP() {
        return false;
    }


    /**
     * Return true if the server details represent a WebSocket connection.
     * WebSocket subclasses should override this method to return true, ensuring that
     * isWebSocket returns false in the default case.
     */
    public boolean isWebSocket() {
        return false;
    }

    /**
     * Return true if the server details represent a UDP connection.
     * UDP subclasses should override this method to return true, ensuring that
     * isUDP returns false in the default case.
     */
    public boolean isUDP() {
        return false;
    }
}
