package com.dortaria.diffusion.client.session;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract definition of a Diffusion client session that is connected to a
 * Diffusion server.
 *
 */
public interface Session extends AutoCloseable {
    // Built-in Properties
    /**
     * The name (and value) of the property that can be passed to the client
     * session factory to specify the identity of the principal.
     * <p>
     * An empty string represents the anonymous identity.
     */
    String ANONYMOUS = "";

    /**
     * The name of the property that denotes all fixed properties.
     */
    String ALL_FIXED_PROPERTIES = "*F";

    /**
     * The name of the property that denotes all user properties.
     */
    String ALL_USER_PROPERTIES = "*U";

    /**
     * The name of the fixed property that holds the client's session id as a
     * string.
     */
    String SESSION_ID = "$SessionId";

    /**
     * The name of the fixed property that holds the client's principal.
     */
    String PRINCIPAL = "$Principal";

    /**
     * The name of the fixed property that holds the name of the connector that
     * is responsible for accepting the client's transport connection.
     */
    String CONNECTOR = "$Connector";

    /**
     * The name of the fixed property that holds the kind of transport that the
     * client is using.
     */
    String TRANSPORT = "$Transport";

    /**
     * The name of the fixed property that holds the type of client.
     */
    String CLIENT_TYPE = "$ClientType";

    /**
     * The name of the fixed property that holds the name of the country in
     * which the client believes that it is located.
     */
    String COUNTRY = "$Country";

    /**
     * The name of the fixed property that holds the name of the client's
     * locale's language.
     */
    String LANGUAGE = "$Language";

    /**
     * The name of the fixed property that holds the name of the server that
     * the client is connected to.
     */
    String SERVER_NAME = "$ServerName";

    /**
     * The name of the fixed property that holds the client's IP address.
     */
    String CLIENT_IP = "$ClientIP";

    /**
     * The name of the fixed property that holds the latitude of the client's
     * location.
     */
    String LATITUDE = "$Latitude";

    /**
     * The name of the fixed property that holds the longitude of the client's
     * location.
     */
    String LONGITUDE = "$Longitude";

    /**
     * The name of the fixed property that holds the system date/time of the
     * creation of this session.
     */
    String START_TIME = "$StartTime";

    /**
     * The name of the fixed property that holds the system date/time, after
     * which the client's session will be terminated by the server.
     */
    String EXPIRY_TIME = "$ExpiryTime";

    /**
     * The name of the fixed property that holds the roles associated with this
     * session.
     */
    String ROLES = "$Roles";

    /**
     * The name of the fixed property that holds the client's MQTT client id.
     * <p>
     * Only present for MQTT clients.
     */
    String MQTT_CLIENT_ID = "$MQTTClientId";

    /**
     * The name of the fixed property that holds the client's gateway type.
     * <p>
     * Only present for Gateway clients.
     */
    String GATEWAY_TYPE = "$GatewayType";

    /**
     * The name of the fixed property that holds the client's gateway identifier.
     * <p>
     * Only present for Gateway clients.
     */
    String GATEWAY_ID = "$GatewayId";

    /**
     * The name of the fixed property that contains the identifier of the environment.
     */
    String ENVIRONMENT = "$Environment";

    // Element state queries

    /**
     * Returns the session's {@link SessionId}.
     *
     * @return this client's identifier
     */
    SessionId getSessionId();

    /**
     * Returns the session's principal.
     *
     * @return this client's principal
     */
    String getPrincipal();

    /**
     * Returns the session attributes.
     *
     * @return the attributes provided when creating this session
     */
    SessionAttributes getAttributes();

    /**
     * Returns the current session state.
     *
     * @return the last published state of this client's session.
     */
    State getState();

    /**
     * Closes the session.
     *
     */
    @Override
    void close();

    /**
     * Acquires the client feature of the specified type and returns it.
     *
     * @param featureType the feature type
     * @return the feature object if its type is equal to this one and
     * querying the feature availability in this session returns
     * {@code true}
     * @throws IllegalArgumentException if the requested feature is unknown
     * @throws UnsupportedOperationException if the requested feature is not
     * available
     * @param <T> the actual feature type
     */
    <T extends Feature> T feature(Class<T> featureType)
        throws IllegalArgumentException, UnsupportedOperationException;

    /**
     * Adds a state listener to this client session.
     *
     * @param listener the state listener
     */
    void addListener(Listener listener);

    /**
     * Removes the state listener from this client.
     *
     * @param listener the state listener
     */
    void removeListener(Listener listener);

    /**
     * Returns the current session properties.
     *
     * @return a future that is completed with the session properties
     */
    CompletableFuture<Map<String, String>> getSessionProperties();

    /**
     * Returns a {@link CompletableFuture future} that will complete when
     * the session has locked the specified session lock name.
     * <p />
     * The returned {@link SessionLock} should be released with
     * {@link SessionLock#unlock()} when finished.
     * <pre>
     *     session.lock(lockName).handle((lock, error) -> {
     *         if (error != null) {
     *             // Failed to acquire lock
     *         } else {
     *             // Lock is acquired by the session
     *             assert lock.isOwned();
     *             // Always ensure the lock is released by the session
     *             lock.unlock().whenComplete((result, ex) -> { ... });
     *         }
     *     });
     * </pre>
     * @param lock the lock name
     * @return the session lock
     */
    CompletableFuture<SessionLock> lock(String lock);

    /**
     * Returns a {@link CompletableFuture future} that will complete when
     * the session has locked the specified session lock name.
     * <p />
     * The behaviour of the lock on unexpected connection loss is defined by
     * {@link SessionLockScope}.
     * <p />
     * The returned {@link SessionLock} should be released with
     * {@link SessionLock#unlock()} when finished.
     * <pre>
     *     session.lock(lockName, scope).handle((lock, error) -> {
     *         if (error != null) {
     *             // Failed to acquire lock
     *         } else {
     *             // Lock is acquired by the session
     *             assert lock.isOwned();
     *             // Always ensure the lock is released by the session
     *             lock.unlock().whenComplete((result, ex) -> { ... });
     *         }
     *     });
     * </pre>
     * @param lock the lock name
     * @param scope the scope defining lock behaviour on unexpected connection loss
     * @return the session lock
     */
    CompletableFuture<SessionLock> lock(String lock, SessionLockScope scope);

    /**
     * A {@link Session} listener.
     * <p>
     * Implement this interface to receive notification of {@link State}
     * changes for a client session.
     *
     */
    interface Listener {
        /**
         * Called whenever the session state changes.
         *
         * @param session the client session whose state has been published
         * @param oldState the state prior to this change
         * @param newState the current state, ie same as always returned by
         *                 {@link Session#getState()}
         */
        void onSessionStateChanged(
            Session session, State oldState, State newState);

        /**
         * The default {@code Listener} implementation, which logs state
         * changes at debug level.
         *
         */
        class Default implements Listener {
            /**
             * Named after Listener.Default, so its debug output can be switched on or off apart
             * from the rest of the client's logging.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(Listener.Default.class);

            /**
             * Called whenever the session state changes.
             * <p>
             * Logs the state change at debug level.
             *
             * @param session the client session whose state has been published
             * @param oldState the state prior to this change
             * @param newState the current state, ie same as always returned by
             *                 {@link Session#getState()}
             */
            @Override
            public void onSessionStateChanged(
                Session session, State oldState, State newState) {
                // The listener instance itself is logged first, which tells apart several default
                // listeners on one session. SLF4J only formats the arguments when debug is
                // enabled.
                LOG.debug(
                    "{} - Session {} state changed from {} to {}",
                    this, session, oldState, newState);
            }
        }
    }

    /**
     * Error handler for a {@link Session}.
     * <p>
     * Implement this interface to receive notification of errors that occur
     * whilst processing for a session.
     *
     */
    interface ErrorHandler {
        /**
         * Called when an error occurs.
         *
         * @param session the client session to which the error applies
         * @param error the error
         */
        void onError(Session session, SessionError error);

        /**
         * The default {@code ErrorHandler} implementation, which logs errors.
         *
         */
        class Default implements ErrorHandler {
            /**
             * Named after ErrorHandler.Default, separate from the listener's logger, so error
             * output can be routed on its own.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(ErrorHandler.Default.class);

            /**
             * Called when an error occurs.
             *
             * @param session the client session to which the error applies
             * @param error the error
             */
            @Override
            public void onError(Session session, SessionError error) {
                // Logged at error level whatever the error is, and the error is formatted with its
                // toString.
                LOG.error(
                    "{} - An error occurred for session {}: {}",
                    this, session, error);
            }
        }
    }

    /**
     * An error that has occurred for a session.
     *
     */
    interface SessionError {
        /**
         * Returns the error message.
         *
         * @return the error message
         */
        String getMessage();

        /**
         * Returns a textual representation of the error.
         *
         * @return the error as a string
         */
        @Override
        String toString();
    }

    /**
     * An enumeration of the states that a session may be in.
     *
     */
    enum State {
        /**
         * The initial state of the session after a transport connection to a
         * server has been requested.
         */
        CONNECTING(false, false, false),

        /**
         * The steady "online" state for a session.
         */
        CONNECTED_ACTIVE(true, false, false),

        /**
         * The client has temporarily lost its connection but is in the process
         * of reconnecting.
         */
        RECOVERING_RECONNECT(false, true, false),

        /**
         * The final state of the session, entered after the client has
         * voluntarily disconnected itself from the server.
         */
        CLOSED_BY_CLIENT(false, false, true),

        /**
         * The final state of the session, entered automatically if the server
         * terminates or rejects a session.
         */
        CLOSED_BY_SERVER(false, false, true),

        /**
         * The final state of the session, entered automatically if the server
         * or the network between server and client fails.
         */
        CLOSED_FAILED(false, false, true);

        /**
         * At most one of these three flags is true for any constant. CONNECTING sets none of them,
         * so it is neither connected, recovering nor closed.
         */
        private final boolean thisIsConnected;
        private final boolean thisIsRecovering;
        private final boolean thisIsClosed;

        /**
         * The arguments come in the order connected, recovering, closed. Each constant's
         * declaration above must keep that order.
         */
        State(boolean connected, boolean recovering, boolean closed) {
            thisIsConnected = connected;
            thisIsRecovering = recovering;
            thisIsClosed = closed;
        }

        /**
         * Determines whether a session in this state is connected.
         *
         * @return {@code true} if this state means that the session is
         * connected; {@code false} otherwise
         */
        public boolean isConnected() {
            // True only for CONNECTED_ACTIVE.
            return thisIsConnected;
        }

        /**
         * Determines if a session in this state is recovering.
         *
         * @return {@code true} if this state means that the session is
         * recovering from a loss of connection; {@code false} otherwise
         */
        public boolean isRecovering() {
            // True only for RECOVERING_RECONNECT, which is not counted as connected.
            return thisIsRecovering;
        }

        /**
         * Determines if a session in this state is closed.
         *
         * @return {@code true} if this state means that the session is
         * closed; {@code false} otherwise
         */
        public boolean isClosed() {
            // True for CLOSED_BY_CLIENT, CLOSED_BY_SERVER and CLOSED_FAILED, the states a session
            // ends in.
            return thisIsClosed;
        }
    }

    /**
     * The scope defines the lifetime of a session lock with respect to
     * connection loss.
     */
    enum SessionLockScope {
        /**
         * The session lock will be unlocked when the session connection is
         * lost.
         */
        UNLOCK_ON_CONNECTION_LOSS,
        /**
         * The session lock will be unlocked only if the session is lost.
         */
        UNLOCK_ON_SESSION_LOSS
    }

    /**
     * A lock on a given name held by the session.
     */
    interface SessionLock {
        /**
         * Returns the name of the lock.
         *
         * @return the name the session lock
         */
        String getName();

        /**
         * Returns the sequence number of the lock.
         *
         * @return the sequence number of the session lock
         */
        long getSequence();

        /**
         * Returns indication whether the lock is still being held by the
         * session.
         *
         * @return {@code true} if the session owns the lock, otherwise {@code false}
         */
        boolean isOwned();

        /**
         * Returns the scope assigned to the session for the lock.
         * @return the scope assigned to the session for the lock
         */
        SessionLockScope getScope();

        /**
         * Releases the lock.
         *
         * @return a future that completes with whether the lock was
         * released by the session
         */
        CompletableFuture<Boolean> unlock();
    }
}
