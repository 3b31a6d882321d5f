package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Container interface of connection information for a Diffusion Server.
 *
 */
public interface ServerDetails {

    /**
     * Get the protocol.
     * @return the protocol
     */
    TransportProtocol getProtocol();

    /**
     * Set the output buffer size of the underlying socket connection.
     * <p>
     * The underlying socket usually has a default socket send buffer size. If
     * an explicit socket output buffer size is specified then this is set on
     * the underlying socket channel.
     *
     * @param outputBufferSize output buffer size
     */
    void setOutputBufferSize(int outputBufferSize);

    /**
     * Get the underlying socket channel's output buffer size.
     *
     * @return the output buffer size
     */
    int getOutputBufferSize();

    /**
     * Set the input buffer size of the underlying socket connection.
     * <p>
     * The underlying socket usually has a default socket receive buffer size.
     * If an explicit socket input buffer size is specified then this is set on
     * the underlying socket channel.
     *
     * @param inputBufferSize input buffer size
     */
    void setInputBufferSize(int inputBufferSize);

    /**
     * Get the socket channel's input buffer size.
     *
     * @return the input buffer size
     */
    int getInputBufferSize();

    /**
     * Set the connection timeout.
     *
     * @param connectionTimeout the connection timeout (in milliseconds).
     */
    void setConnectionTimeout(long connectionTimeout);

    /**
     * Gets the connection timeout.
     *
     * @return the connection timeout
     */
    long getConnectionTimeout();

    /**
     * Sets the write timeout in milliseconds. The driver will attempt to write
     * the data to the network until this write timeout is reached. Set the
     * write timeout to 0 to wait indefinitely. If the connection times out
     * while writing data the server connection will be closed and (if enabled)
     * the driver will attempt to reconnect.
     * @param writeTimeout the write timeout
     *
     * @throws APIException if the write timeout is less than 0
     */
    void setWriteTimeout(long writeTimeout) throws APIException;

    /**
     * Return the write timeout configured on the connection.
     * @return the write timeout
     */
    long getWriteTimeout();

    /**
     * Gets the server host name or IP address.
     * @return the host name
     */
    String getHost();

    /**
     * Gets the server port.
     * @return the port
     */
    int getPort();

    /**
     * Set your own instance of a Proxy Server Connector.
     * <p>
     * By default Diffusion will attempt a direct connection using default Socket Adapters.
     * <p>
     * You can configure your own instance according to your own routing by creating an instance of a ProxyConnector
     * or by using one provided in the API along with any configuration required. You can then use this method
     * to set this on the ServerDetails object for this connection.
     * <p>
     * The API provides the following pre-built configurable ProxyConnectors...
     * <ul>
     * <li>{@link HTTPProxyConnector}</li>
     * </ul>
     *
     * @see ProxyConnector
     *
     * @param proxyConnector this object knows about the method of routing to the Diffusion Server
     */
    void setProxyConnector(ProxyConnector proxyConnector);

    /**
     * Get the proxy connector that is enabled.  Null if none is enabled.
     * @return the proxy connector, or null
     */
    ProxyConnector getProxyConnector();

    /**
     * Get the SSL context for connections using SSL.
     * @return the SSL context
     */
    SSLContext getSSLContext();

    /**
     * Set the SSL context to be used for connections using SSL.
     * @param sslContext the SSL context
     */
    void setSSLContext(SSLContext sslContext);

    /**
     * Sets the credentials to be authenticated with.
     *
     * @param credentials the credentials to set
     */
    void setCredentials(Credentials credentials);

    /**
     * Gets the credentials to be authenticated with.
     *
     * @return the credentials
     */
    Credentials getCredentials();

    /**
     * Specifies a list of top level topic sets to subscribe to.
     *
     * @param topicSet the topic set to subscribe to
     */
    void setTopics(TopicSet topicSet);

    /**
     * Specifies a list of top level paths to subscribe to.
     *
     * @param topicPaths the paths to subscribe to
     */
    void setTopics(String... topicPaths);

    /**
     * Gets the topics to subscribe to.
     *
     * @return the top level topic paths to subscribe to.
     */
    TopicSet getTopics();

    /**
     * Specifies whether or not to send acknowledgements to the server.
     *
     * @param doAck whether or not to auto acknowledge
     */
    void setAutoAcknowledging(boolean doAck);

    /**
     * Tells you whether or not automatic acknowledgements will be sent
     * to the server on this ServerDetails object.
     *
     * @return whether auto acknowledging is enabled or not
     */
    boolean isAutoAcknowledging();

    /**
     * Will any attempt to connect use a secure connection.
     * <p>
     * This can be determined at Design Time by looking at the
     * respective implementations of ServerDetails.
     *
     * @return boolean is this connection secure
     */
    boolean isSecureConnection();

    /**
     * Returns the SocketAddress to which the jConnector.jar API socket is bound,
     * or null if the socket is not bound yet.
     * @return the local socket address
     */
    SocketAddress getLocalSocketAddress();

    /**
     * Sets the local SocketAddress to which the jConnector.jar API socket is to be bound.
     * @param localSocketAddress the local socket address
     */
    void setLocalSocketAddress(SocketAddress localSocketAddress);
}
