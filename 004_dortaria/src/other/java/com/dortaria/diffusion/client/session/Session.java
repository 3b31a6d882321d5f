package com.dortaria.diffusion.client.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sessions are created and managed by a {@link SessionFactory}.
 *
 * @see SessionFactory
 */
public interface Session extends AutoCloseable {

    /**
     * The principal to supply to request anonymous authentication.
     */
    String ANONYMOUS = "";

    /**
     * Selects all fixed session properties.
     */
    String ALL_FIXED_PROPERTIES = "*F";

    /**
     * Selects all user-defined session properties.
     */
    String ALL_USER_PROPERTIES = "*U";

    /**
     * Gets the ID of this session.
     *
     * @return The session ID
     */
    SessionId getSessionId();

    /**
     * Gets the principal this session is authenticated as.
     *
     * @return the principal
     */
    String getPrincipal();

    /**
     * Gets the {@link com.dortaria.diffusion.client.session.SessionAttributes attributes} of this session.
     *
     * @return the session attributes
     */
    SessionAttributes getAttributes();

    /**
     * Gets the current session state.
     *
     * @return the current state
     */
    State getState();

    /**
     * Starts this client session.
     *
     * This method should not be called. The connection starts automatically
     * after being returned from creation by a {@link SessionFactory}.
     */
    @Deprecated
    void start();

    /**
     * Closes the session.
     */
    @Override
    void close();

    /**
     * Obtain a feature from this session.
     *
     * @param featureClass the class of the feature
     * @param <T> the type of the feature
     *
     * @return an instance of the feature class
     * @throws SessionClosedException if the session is closed
     * @throws IllegalArgumentException if the feature class is not supported
     * @throws UnsupportedOperationException if the feature is not supported
     */
    <T extends Feature> T feature(Class<T> featureClass)
        throws SessionClosedException, IllegalArgumentException, UnsupportedOperationException;

    /**
     * Adds a listener for this Session. The listener is notified of any state
     * changes.
     *
     * @param listener the listener
     */
    void addListener(Listener listener);

    /**
     * Remove a listener previously added.
     *
     * @param listener the listener
     */
    void removeListener(Listener listener);

    /**
     * A listener for {@link Session} state changes.
     */
    interface Listener {

        /**
         * Called when this session's state changes.
         * @param session the session
         * @param oldState the previous state
         * @param newState the new state
         */
        void onSessionStateChanged(Session session, State oldState, State newState);

        /**
         * Default listener which logs state changes at debug level.
         */
        public static class Default implements Listener {
            /**
             * Listener.Default and ErrorHandler.Default each log under their own nested class.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onSessionStateChanged(Session session, State oldState, State newState) {
                // Logged at debug level only. The listener instance comes first so output from
                // separate listeners can be told apart.
                LOG.debug("{} - Session {} state changed from {} to {}", this, session, oldState, newState);
            }
        }
    }

    /**
     * A handler of errors that occur for this {@link Session}.
     */
    interface ErrorHandler {

        /**
         * Called when an error occurs during processing. The error may be
         * ignored, or the session could be closed using
         * {@link Session#close()}.
         *
         * @param session the session which produced the error
         * @param error the type of error
         */
        void onError(Session session, SessionError error);

        /**
         * Default handler which logs errors.
         */
        public static class Default implements ErrorHandler {
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onError(Session session, SessionError error) {
                // Logged at error level. The session is left open, and closing it is up to other
                // handlers.
                LOG.error("{} - An error occurred for session {}: {}", this, session, error);
            }
        }
    }

    /**
     * The state of the client.
     */
    enum State {
        /**
         * Session initially: connecting but not
         * communicating.
         */
        CONNECTING(false, false, false),

        /**
         * Session communication established but initialising.
         * @deprecated This state is unused.
         */
        @Deprecated
        CONNECTED_INITIALISING(true, false, false),

        /**
         * Session communication established and active, connection is ready for
         * operations.
         */
        CONNECTED_ACTIVE(true, false, false),

        /**
         * Session lost underlying connection to server and will
         * attempt to reconnect.
         */
        RECOVERING_RECONNECT(false, true, false),

        /**
         * Session recovering by failing over to another server.
         * @deprecated This state is unused.
         */
        @Deprecated
        RECOVERING_FAILOVER(false, true, false),

        /**
         * Session was closed by a user of the API calling close().
         */
        CLOSED_BY_CLIENT(false, false, true),

        /**
         * Session was closed by the server.
         */
        CLOSED_BY_SERVER( false, false, true),

        /**
         * Session terminated due to protocol or unspecified failure.
         */
        CLOSED_FAILED(false, false, true);


        /**
         * Fixed per constant. No state sets more than one flag, and CONNECTING sets none, so it
         * returns false from all three checks.
         */
        private final boolean thisIsConnected;
        private final boolean thisIsRecovering;
        private final boolean thisIsClosed;

        /**
         * The arguments are in order connected, recovering, closed. For example,
         * RECOVERING_RECONNECT is (false, true, false).
         */
        State(boolean connected, boolean recovering, boolean closed) {
            thisIsConnected = connected;
            thisIsRecovering = recovering;
            thisIsClosed = closed;
        }

        /**
         * Whether this state is one of those when the {@link Session} is properly connected.
         * @return {@code true} if the state is {@link #CONNECTED_ACTIVE} or {@code #CONNECTED_INITIALISING}.
         */
        public boolean isConnected() {
            // True only for CONNECTED_INITIALISING and CONNECTED_ACTIVE.
            return thisIsConnected;
        }

        /**
         * Whether this state is one of those when the {@link Session} is recovering.
         * @return {@code true} if the state is {@link #RECOVERING_RECONNECT} or {@link #RECOVERING_FAILOVER}.
         */
        public boolean isRecovering() {
            // True only for RECOVERING_RECONNECT and RECOVERING_FAILOVER.
            return thisIsRecovering;
        }

        /**
         * Whether this state is one of those when the {@link Session} is closed.
         * @return {@code true} if the state is {@link #CLOSED_BY_CLIENT}, {@link #CLOSED_BY_SERVER} or {@link #CLOSED_FAILED}.
         */
        public boolean isClosed() {
            // True only for the three CLOSED_ states.
            return thisIsClosed;
        }
    }

    /**
     * An error reported for a session.
     */
    public interface SessionError {

        /**
         * An error message.
         *
         * @return a message, if any
         */
        String getMessage();

        /**
         * A string description of the reason for the error.
         *
         * @return a descriptive string
         */
        @Override
        String toString();
    }
}
