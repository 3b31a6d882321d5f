package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

/**
 * Represents a configurable session factory.
 *
 * <P><B>Thread safety</B></P>
 * <P>
 * A session factory instance is mutable, but thread safe. For any given
 * factory a single thread will always perform all session settings mutations.
 * However, open operations can occur at any time from any thread.
 * </P>
 */
public interface SessionFactory {

    /**
     * Sets the session state listener. If none is provided then no session
     * state listener will be notified of session events.
     * @param listener the session state listener to add.
     * @return the updated factory.
     */
    SessionFactory listener(final Session.Listener listener);

    /**
     * Adds an error handler to the session. If none are added then the default
     * error handling behavior is used. If one or more error handlers are
     * added then all of the error handlers will be notified of the error.
     * @param handler the error handler to add.
     * @return the updated factory.
     */
    SessionFactory errorHandler(final Session.ErrorHandler handler);

    /**
     * Sets the username of the client.
     * @param principal the username
     * @return the updated factory.
     */
    SessionFactory principal(final String principal);

    /**
     * Removes the credentials of the client. This causes {@code null} to be
     * used as the password, which will be used to authenticate the client as
     * an anonymous user.
     * @return the updated factory.
     */
    SessionFactory noCredentials();

    /**
     * Sets the credentials for the client. Binary password data can be
     * provided using {@link #customCredentials(byte[])}.
     * @param credentials the credentials.
     * @return the updated factory.
     */
    SessionFactory credentials(final Credentials credentials);

    /**
     * Sets the text password for the client. Binary password data can be
     * provided using {@link #customCredentials(byte[])}. This is the same as
     * executing:<pre>
     * credentials(Credentials.newCredentials(password));</pre>
     * @param credentials the password
     * @return the updated factory.
     */
    SessionFactory password(final String credentials);

    /**
     * Sets the password for the client.
     * @param credentials binary data representing the password
     * @return the updated factory.
     */
    SessionFactory customCredentials(final byte[] credentials);

    /**
     * Sets the connection timeout.
     * @param timeout the connection timeout in milliseconds
     * @return the updated factory.
     * @throws IllegalArgumentException if timeout is less than 1
     */
    SessionFactory connectionTimeout(final int timeout)
        throws IllegalArgumentException;

    /**
     * Disables automatic reconnection.
     * @return the updated factory.
     */
    SessionFactory noReconnection();

    /**
     * Sets the initial retry strategy
     * @param retryStrategy the retry strategy.
     * @return the updated factory.
     */
    SessionFactory initialRetryStrategy(final RetryStrategy retryStrategy);

    /**
     * Sets the reconnection timeout.
     * @param timeout the reconnection timeout in milliseconds.
     * @return the updated factory.
     * @throws IllegalArgumentException if the timeout is not valid
     */
    SessionFactory reconnectionTimeout(final int timeout)
        throws IllegalArgumentException;

    /**
     * Sets the reconnection strategy to be used by the client.
     * @param strategy the reconnection strategy
     * @return the updated factory.
     */
    SessionFactory reconnectionStrategy(
        final ReconnectionStrategy strategy);

    /**
     * Sets the size of the input buffer in bytes.
     * @param size the size of the buffer in bytes.
     * @return the updated factory.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    SessionFactory inputBufferSize(final int size)
        throws IllegalArgumentException;

    /**
     * Sets the size of the output buffer in bytes.
     * @param size the size of the buffer in bytes.
     * @return the updated factory.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    SessionFactory outputBufferSize(final int size)
        throws IllegalArgumentException;

    /**
     * Sets the local socket address.
     * @param address the local address to which the session's connection is
     * bound.
     * @return the updated factory.
     */
    SessionFactory localSocketAddress(final SocketAddress address);

    /**
     * Sets the SSL context.
     * @param context the SSL context used by the session.
     * @return the updated factory.
     */
    SessionFactory sslContext(final SSLContext context);

    /**
     * Sets the write timeout.
     * @param timeout the write timeout in milliseconds.
     * @return the updated factory.
     * @throws IllegalArgumentException if timeout is less than 1
     */
    SessionFactory writeTimeout(final int timeout)
        throws IllegalArgumentException;

    /**
     * Sets the maximum message size.
     * @param size the maximum message size in bytes.
     * @return the updated factory.
     * @throws IllegalArgumentException if the size is less than 1024.
     */
    SessionFactory maximumMessageSize(final int size)
        throws IllegalArgumentException;

    /**
     * Sets HTTP proxy information.
     * @param host The hostname of the HTTP proxy server
     * @param port HTTP proxy port number (0-65535).
     * @return the updated factory.
     * @throws IllegalArgumentException if an invalid port is provided
     */
    SessionFactory httpProxy(final String host, final int port)
        throws IllegalArgumentException;

    /**
     * Sets HTTP proxy information.
     * @param host The hostname of the HTTP proxy server
     * @param port HTTP proxy port number (0-65535).
     * @param authentication The authentication strategy.
     * @return the updated factory.
     * @throws IllegalArgumentException if an invalid port is provided
     */
    SessionFactory httpProxy(
            final String host,
            final int port,
            final HTTPProxyAuthentication authentication)
        throws IllegalArgumentException;

    /**
     * Sets the hostname of the server to connect to.
     * @param host The hostname of the server
     * @return the updated factory.
     * @throws IllegalArgumentException if the host is not valid.
     */
    SessionFactory serverHost(final String host)
        throws IllegalArgumentException;

    /**
     * Sets the port of the server to connect to.
     * @param port The port of the server
     * @return the updated factory.
     * @throws IllegalArgumentException if the port is not in the range 0-65535.
     */
    SessionFactory serverPort(final int port)
        throws IllegalArgumentException;

    /**
     * Sets the transports that the client can use to connect to Diffusion.
     * <B>
     * The requested transports are ignored if the client is connecting
     * using the {@link #open(String)} method.
     * </B>
     * @param transports The transports that the client can use.
     * @return the updated factory.
     * @throws IllegalArgumentException if no transports are given.
     */
    SessionFactory transports(
        final SessionAttributes.Transport... transports)
    throws IllegalArgumentException;

    /**
     * Sets whether the Diffusion client should attempt to establish a secure
     * connection to the server.
     * <B>
     * This setting is ignored if the client is connecting
     * using the {@link #open(String)} method.
     * </B>
     * @return the updated factory.
     */
    SessionFactory secureTransport(final boolean secure);

    /**
     * Sets the request path that the Diffusion client uses when submitting web
     * socket handshake requests.
     * <B>
     * The request path must start with the character '/' and end with the
     * characters '/diffusion'.
     * </B>
     * <B>
     * The request path is ignored if the client is connecting using the
     * {@link #open(String)} method. In this case, the request path is inferred
     * from the server URL provided.
     * </B>
     * @return the updated factory.
     * @throws IllegalArgumentException if the request path does not
     * begin with the '/' character or does not end with the
     * '/diffusion' characters.
     */
    SessionFactory requestPath(
            final String requestPath) throws IllegalArgumentException;

    /**
     * Sets the size of the recovery log to use for recoverable topic streams.
     * @param recoveryBufferSize the maximum number of messages to keep
     *        in the recovery buffer
     * @return the updated factory.
     * @throws IllegalArgumentException if the recoveryBufferSize is negative
     */
    SessionFactory recoveryBufferSize(final int recoveryBufferSize)
            throws IllegalArgumentException;

    /**
     * Sets the maximum queue size to use when queueing messages for outbound
     * delivery.
     * @param maximumQueueSize the maximum number of messages to keep
     *        in the outbound queue.
     * @return the updated factory.
     * @throws IllegalArgumentException if the maximumQueueSize is less than 1
     */
    SessionFactory maximumQueueSize(final int maximumQueueSize)
            throws IllegalArgumentException;

    /**
     * Sets a property for the session.
     * @param propertyName the property name.
     * @param value the property value.
     * @return the updated factory.
     */
    SessionFactory property(final String propertyName, final String value);

    /**
     * Sets properties for the session.
     * @param propertyMap the properties.
     * @return the updated factory.
     */
    SessionFactory properties(final Map<String, String> propertyMap);

    /**
     * Asynchronously establishes a session with a Diffusion server using the
     * hostname/port combination and transports provided by
     * {@link #serverHost(String)}, {@link #serverPort(int)},
     * {@link #transports(SessionAttributes.Transport...)} or
     * {@link #secureTransport(boolean)}.
     * @return A {@link CompletableFuture} that, when successfully
     * completed, provides a {@link Session} that can be used to communicate
     * with the server.
     */
    CompletableFuture<Session> openAsync();

    /**
     * Asynchronously establishes a session with a Diffusion server using the
     * provided URL. Use {@link #openAsync()} when connecting to a fixed
     * hostname/port combination.
     * @param serverUrl The server URL
     * @return A {@link CompletableFuture} that, when successfully
     * completed, provides a {@link Session} that can be used to communicate
     * with the server.
     */
    CompletableFuture<Session> openAsync(final String serverUrl);

    /**
     * Establishes a session with a Diffusion server using the hostname/port
     * combination and transports provided by {@link #serverHost(String)},
     * {@link #serverPort(int)},
     * {@link #transports(SessionAttributes.Transport...)} or
     * {@link #secureTransport(boolean)}.
     * @return the session.
     * @throws IllegalStateException If the client factory has been closed
     * @throws SessionEstablishmentException if the session cannot be
     *     established.
     * @throws AuthenticationException if the session could not be
     *     authenticated
     */
    Session open() throws IllegalStateException, SessionEstablishmentException,
        AuthenticationException;

    /**
     * Establishes a session with a Diffusion server using the provided URL.
     * Use {@link #open()} when connecting to a fixed hostname/port
     * combination.
     *
     * @param serverUrl The server URL
     * @return The established {@link Session}
     * @throws IllegalArgumentException If the URL is not valid
     * @throws SessionEstablishmentException If a problem occurs on the server
     * during the connection
     * @throws IllegalStateException If the client factory has been closed
     * @throws AuthenticationException if the session could not be
     *     authenticated
     */
    Session open(final String serverUrl)
        throws IllegalArgumentException,
               IllegalStateException,
               SessionEstablishmentException,
               AuthenticationException;

}
