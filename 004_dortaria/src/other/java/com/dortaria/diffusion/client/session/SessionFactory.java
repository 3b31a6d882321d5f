package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Interface for creating sessions.
 * <P>
 * This is the entry point for creating sessions. It can be configured 
 * with {@link SessionAttributes attributes}.
 */
public interface SessionFactory {

    /**
     * Add a session listener which will receive notifications about session
     * state changes.
     *
     * @param listener the session listener which will receive the
     *        notifications
     *
     * @return the factory just updated
     */
    SessionFactory listener(Session.Listener listener);

    /**
     * Add an error handler which will be notified of errors.
     *
     * @param handler the session error handler which will receive the
     *        notifications
     *
     * @return the factory just updated
     */
    SessionFactory errorHandler(Session.ErrorHandler handler);

    /**
     * Sets the principal of connection attempts.
     *
     * @param principal the principal
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the <code>principal</code> is not
     *         acceptable.
     */
    SessionFactory principal(String principal)
        throws IllegalArgumentException;

    /**
     * Clear the credentials previously set, i.e. set no credentials to be used.
     * Credentials can be set by any of the {@code credentials(Credentials)}, {@code password(String)} or
     * {@code customCredentials(byte[])} methods.
     *
     * @return the factory just updated
     */
    SessionFactory noCredentials();

    /**
     * Set the credentials, of any type, to use for authentication when
     * connecting.
     *
     * @param credentials the credentials
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the credentials are not acceptable
     */
    SessionFactory credentials(Credentials credentials)
        throws IllegalArgumentException;

    /**
     * Set the password credential to be sent when creating this session.
     *
     * @param password the password to be supplied to the server
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the credentials are not
     * acceptable
     */
    SessionFactory password(String password)
        throws IllegalArgumentException;

    /**
     * Set the custom credentials to be sent when creating this session.
     *
     * @param credentials the custom credentials to supply to the server
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the credentials are not
     * acceptable
     *
     * @see Credentials
     */
    SessionFactory customCredentials(byte[] credentials)
        throws IllegalArgumentException;

    /**
     * Set the timeout in which a connection must be made.
     * <P>
     * The default is 2000 (2 seconds).
     *
     * @param timeoutMillis timeout in milliseconds
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the timeout is not valid
     */
    SessionFactory connectionTimeout(int timeoutMillis)
        throws IllegalArgumentException;

    /**
     * Specify that connections should never be re-attempted.
     *
     * @return the factory just updated
     */
    SessionFactory noReconnection();

    /**
     * The timeout in which a reconnection must be made if connectivity is lost
     * after being successfully connected.
     * <P>
     * The default is 60000 (one minute).
     *
     * @param timeoutMillis timeout in milliseconds
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the timeout is not valid
     */
    SessionFactory reconnectionTimeout(int timeoutMillis)
        throws IllegalArgumentException;

    /**
     * The {@link ReconnectionStrategy} to use in the event of a loss of connectivity.
     *
     * @param strategy the strategy to be used
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if {@code strategy} is not acceptable
     */
    SessionFactory reconnectionStrategy(ReconnectionStrategy strategy) throws IllegalArgumentException;

    /**
     * Set the size in bytes to use for the operating system input
     * (receive) buffer size.
     * <P>
     * The default is 128k. See {@link SessionAttributes#DEFAULT_INPUT_BUFFER_SIZE}.
     *
     * @param bytes the number of bytes in the internal receive buffer.
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the {@code bytes}
     *         is not valid.
     */
    SessionFactory inputBufferSize(int bytes)
        throws IllegalArgumentException;

    /**
     * Set the size in bytes to use for the operating system output
     * (send) buffer size.
     * <P> 
     * The default is 128k. See {@link SessionAttributes#DEFAULT_OUTPUT_BUFFER_SIZE}.
     *
     * @param bytes the number of bytes in the internal send buffer.
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if the {@code bytes}
     *         is not valid.
     */
    SessionFactory outputBufferSize(int bytes)
        throws IllegalArgumentException;

    /**
     * Sets the {@code SocketAddress} to which the socket should bind.
     *
     * @param localAddress the address from which the connection should be
     *        attempted.
     *
     * @return the factory just updated
     */
    SessionFactory localSocketAddress(SocketAddress localAddress);

    /**
     * Set the SSL context to be used when connecting.
     *
     * @param sslContext the security context
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the context is not acceptable
     */
    SessionFactory sslContext(SSLContext sslContext)
        throws IllegalArgumentException;

    /**
     * The timeout to wait for a message to be sent to the server.
     * <P>
     * The default is 2000 (2 seconds).
     *
     * @param timeoutMillis timeout in milliseconds
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the timeout is not valid
     */
    SessionFactory writeTimeout(int timeoutMillis)
        throws IllegalArgumentException;

    /**
     * Set the maximum message size that the Session will handle.
     * <p>
     * The default for this is 32k. See {@link SessionAttributes#DEFAULT_MAXIMUM_MESSAGE_SIZE}.
     *
     * @param messageSize in bytes
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the message size is not valid
     *
     */
    SessionFactory maximumMessageSize(int messageSize)
        throws IllegalArgumentException;

    /**
     * Sets the host and port of the HTTP proxy to use to
     * connect to the Diffusion server.
     *
     * @param httpProxyHost the hostname of the HTTP proxy
     * @param httpProxyPort the port number of the HTTP proxy
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if the host or port is invalid
     */
    SessionFactory httpProxy(String httpProxyHost, int httpProxyPort)
        throws IllegalArgumentException;

    /**
     * Sets the host and port of the HTTP proxy to use to
     * connect to the Diffusion server, and sets the authentication to use with
     * the proxy.
     *
     * @param httpProxyHost the hostname of the HTTP proxy
     * @param httpProxyPort the port number of the HTTP proxy
     * @param httpProxyAuth the authentication used by the HTTP proxy
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if the host or port is invalid
     */
    SessionFactory httpProxy(
        String httpProxyHost,
        int httpProxyPort,
        HTTPProxyAuthentication httpProxyAuth)
            throws IllegalArgumentException;

    /**
     * Sets the server host name to connect to.
     *
     * @param serverHost the host name or IP address
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if the hostname is invalid
     */
    SessionFactory serverHost(String serverHost)
            throws IllegalArgumentException;

    /**
     * Sets the server port number to connect to.
     *
     * @param serverPort the port number of the server to connect to
     *
     * @return the factory just updated
     * @throws IllegalArgumentException if the port number is invalid
     */
    SessionFactory serverPort(int serverPort)
            throws IllegalArgumentException;

    /**
     * Specifies the transports to use.
     *
     * @param transports zero or more of Transport values
     *
     * @return the factory just updated
     *
     * @throws IllegalArgumentException if the transports are not valid
     */
    SessionFactory transports(SessionAttributes.Transport... transports)
            throws IllegalArgumentException;

    /**
     * Specifies whether a secure transport should be used.
     *
     * @param secure true if secure transports should be used, otherwise false
     *
     * @return the factory just updated
     */
    SessionFactory secureTransport(boolean secure);

    /**
     * Sets the path of the request used to connect.
     *
     * @param path the request path
     * @return the factory just updated
     * @throws IllegalArgumentException if the path is invalid.
     */
    SessionFactory requestPath(String path)
            throws IllegalArgumentException;
    
    /**
     * The number of messages to keep for recovery of the session.
     * <P>
     * The default for this is 128. See {@link SessionAttributes#DEFAULT_RECOVERY_BUFFER_SIZE}.
     * @param messages the number of messages to store for recovering a Session.
     * @return the factory just updated
     * @exception IllegalArgumentException if number of messages is not valid
     *
     */
    SessionFactory recoveryBufferSize(int messages)
        throws IllegalArgumentException;

    /**
     * The maximum messages to be queued at any one time.
     * <P>
     * The default for this is 1000. See {@link SessionAttributes#DEFAULT_MAXIMUM_QUEUE_SIZE}.
     * @param messages maximum queue size in messages.
     * @return the factory just updated
     * @exception IllegalArgumentException if number of messages is not valid
     */
    SessionFactory maximumQueueSize(int messages)
        throws IllegalArgumentException;

    /**
     * Open the {@link Session} with the specified url, and block
     * until the session is established or fails.
     *
     * @param url the URL of the server
     * @return a Session to interact with a Diffusion server
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws SessionClosedException if the session was closed
     * @throws SessionSecurityException if invalid credentials supplied or a permission problem.
     * @throws IllegalArgumentException if the URL is not valid
     */
    Session open(String url)
        throws IllegalArgumentException,
            IllegalStateException,
            SessionClosedException,
            SessionSecurityException;

    /**
     * Does the equivalent of {@link #open(String)} except that
     * it does not wait for the connection. Instead, the {@link OpenCallback}
     * will be called when the connection either completes, or an error occurs.
     *
     * @param url the URL of the server
     * @param callback the callback to begin receiving calls back
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws IllegalArgumentException if the url or callback are not valid
     */
    void open(String url, OpenCallback callback)
        throws IllegalArgumentException,
              IllegalStateException;

    /**
     * Does the equivalent of {@link #open(String, OpenCallback)} except that
     * an application-specific <code>context</code> object is passed to
     * the context callback.
     *
     * @param url the URL of the server
     * @param context the context to pass to the callback
     * @param callback the callback to begin receiving calls back
     * @param <C> the type of the context
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws IllegalArgumentException if the url or callback are not valid
     */
    <C> void open(String url, C context,
        OpenContextCallback<C> callback)
        throws IllegalArgumentException,
              IllegalStateException;

    /**
     * Interface to be implemented by the entity that wishes to be notified
     * asynchronously when an open completes.
     *
     * @param <C> the type of the parameter for the callback
     */
    public interface OpenContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the session has been opened.
         *
         * @param context the context set at invocation
         * @param session the session
         */
        void onOpened(C context, Session session);
    }

    /**
     * Interface implemented by the entity that wishes to be notified
     * asynchronously when an open completes.
     *
     */
    public interface OpenCallback extends Callback {

        /**
         * Called when the session has been opened.
         *
         * @param session the new session
         */
        void onOpened(Session session);
    }

    /**
     * Open a session using the server details configured on this factory,
     * and block until the session is established or fails. See
     * also {@link #open(String)}.
     *
     * @return a Session to interact with a Diffusion server
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws SessionClosedException if the session was closed
     * @throws SessionSecurityException if invalid credentials supplied or a permission problem.
     */
    Session open()
        throws IllegalStateException,
            SessionClosedException,
            SessionSecurityException;

    /**
     * Does the equivalent of {@link #open()} except that it does not wait for
     * the connection. Instead, the callback is notified when the session is
     * established or fails.
     *
     * @param callback the callback to begin receiving calls back
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws IllegalArgumentException if the callback is not valid
     */
    void open(OpenCallback callback)
        throws IllegalArgumentException,
              IllegalStateException;

    /**
     * Does similar to {@link #open(OpenCallback)} except that it passes
     * a specific <code>context</code> object to the context callback.
     *
     * @param context the context to be provided to the callback
     * @param callback the callback to begin receiving calls back
     * @param <C> Class of the context
     *
     * @throws IllegalStateException if the factory configuration is invalid
     * @throws IllegalArgumentException if the callback is not valid
     */
    <C> void open(C context,
        OpenContextCallback<C> callback)
        throws IllegalArgumentException,
            IllegalStateException;
}
