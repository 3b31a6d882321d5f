package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.net.SocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * A <code>SessionAttributes</code> object defines the configuration of a 
 * {@link Session}.
 */
public interface SessionAttributes {

    /** Default timeout to wait for connections to be made. */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 2000;

    /** Default timeout to wait for a reconnection. */
    public static final int DEFAULT_RECONNECTION_TIMEOUT = 60000;

    /** Default timeout to wait for messages to be written. */
    public static final int DEFAULT_WRITE_TIMEOUT = 2000;

    /** Default maximum incoming message size. */
    public static final int DEFAULT_MAXIMUM_MESSAGE_SIZE = (32 * 1024);

    /** Minimum maximum message size. */
    public static final int MAXIMUM_MESSAGE_SIZE_MIN = 1024;

    /** Default operating system socket input buffer size. */
    public static final int DEFAULT_INPUT_BUFFER_SIZE = (128 * 1024);

    /** Default operating system socket output buffer size. */
    public static final int DEFAULT_OUTPUT_BUFFER_SIZE = (128 * 1024);

    /** Default recovery buffer size. */
    public static final int DEFAULT_RECOVERY_BUFFER_SIZE = 128;

    /** Default maximum queue size. */
    public static final int DEFAULT_MAXIMUM_QUEUE_SIZE = 1000;

    /**
     * The transports that the {@link Session} is able to use to communicate with the server.
     */
    enum Transport {
        /**
         * Use a WebSocket-based transport.
         */
        WEBSOCKET,
        /**
         * Use HTTP long-polling to connect.
         */
        HTTP_POLLING,
        /**
         * Use the DPT transport.
         *
         * @deprecated This transport is no longer required
         */
        @Deprecated
        DPT,
        /**
         * Use an HTTP duplex connection to the Diffusion server.
         *
         * @deprecated This transport is no longer required
         */
        @Deprecated
        HTTP_DUPLEX
    }

    /**
     * Gets the URL of the server to connect to.
     *
     * @return the URL of the server
     */
    String getServerURL();
 
    /**
     * The connection timeout.
     *
     * @see SessionFactory#connectionTimeout(int)
     * @return the timeout in millis
     */
    int getConnectionTimeout();

    /**
     * The input buffer size.
     *
     * @see SessionFactory#inputBufferSize(int)
     * @return the input buffer size in bytes
     */
    int getInputBufferSize();

    /**
     * The output buffer size.
     *
     * @see SessionFactory#outputBufferSize(int)
     * @return the output buffer size in bytes
     */
    int getOutputBufferSize();

    /**
     * The socket write timeout. The time to wait for data to be written.
     * 
     * @see SessionFactory#writeTimeout(int)
     * @return the timeout in millis
     */
    int getWriteTimeout();

    /**
     * The reconnection strategy.
     *
     * @see SessionFactory#reconnectionStrategy(ReconnectionStrategy)
     * @return the reconnection strategy
     */
    ReconnectionStrategy getReconnectionStrategy();

    /**
     * The reconnection timeout.
     *
     * @see SessionFactory#reconnectionTimeout(int)
     * @return the timeout in millis
     */
    int getReconnectionTimeout();

    /**
     * Returns the local {@link SocketAddress} which client will bind to when connecting to the server.
     *
     * @return the {@link SocketAddress} which client will bind, may be {@code null}
     */
    SocketAddress getLocalSocketAddress();

    /**
     * The SSL context to use to connect.
     *
     * @return the SSL context
     */
    SSLContext getSslContext();

    /**
     * The maximum message size that this session can handle.
     *
     * @see SessionFactory#maximumMessageSize(int)
     * @return the bytes
     */
    int getMaximumMessageSize();


    /**
     * Get the host name part of the HTTP proxy that will be used to connect, if any. 
     *
     * @return the host name, or null if not set
     */
    String getHttpProxyHost();

    /**
     * Get the port part of the HTTP proxy that will be used to connect, if any.
     *
     * @return the port number.
     */
    int getHttpProxyPort();

    /**
     * Get the authentication that will be used to connect to the HTTP proxy, if any.
     *
     * @return the {@code HTTPProxyAuthentication} set, if any
     */
    HTTPProxyAuthentication getHttpProxyAuth();

    /**
     * Get the server host name.
     * @return the host name
     */
    String getServerHost();

    /**
     * Get the server port number.
     * @return the port number
     */
    int getServerPort();

    /**
     * Get all transports that were requested.
     *
     * @return list of transports requested when connecting
     */
    List<Transport> getRequestedTransports();

    /**
     * Get whether a secure transport has been requested. 
     *
     * @return true if secure transport requested, otherwise false
     */
    boolean isTransportSecure();

    /**
     * Get the path part of the HTTP request used to connect.
     *
     * @return the request path
     */
    String getRequestPath();

    /**
     * Get size of buffer allocation in Session to accommodate recovery messages.
     * @return size of the buffer allocated
     */
    int getRecoveryBufferSize();

    /**
     * Gets the maximum queue size.
     *
     * @see SessionFactory#maximumQueueSize(int)
     * @return the size
     */
    int getMaximumQueueSize();

    /**
     * Gets the strategy for retrying the initial connection.
     *
     * @return the initial retry strategy
     */
    RetryStrategy getInitialRetryStrategy();

}
