package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.Callback;
import com.dortaria.diffusion.client.features.ContextCallback;
import com.dortaria.diffusion.client.features.ServerHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An API for being able to manage and interrogate clients connected to the
 * server.
 *
 */
public interface ClientControl extends Feature {

    /**
     * A listener to register for changes of session properties.
     */
    public interface SessionPropertiesListener
        extends com.dortaria.diffusion.client.callbacks.ServerHandler {

        /**
         * Reasons a session event will be received.
         */
        public enum EventType {
            /**
             * The properties of the client have been changed.
             */
            UPDATED,
            /**
             * The client has re-established a connection to the server.
             */
            RECONNECTED,
            /**
             * The client has been failed over to another server.
             */
            FAILED_OVER,
            /**
             * The client has been disconnected from the server.
             */
            DISCONNECTED
        }

        /**
         * Invoked when a new client connection has been opened.
         * @param sessionId the ID of the new session
         * @param properties the current client properties
         */
        void onSessionOpen(
            SessionId sessionId, Map<String, String> properties);

        /**
         * Invoked when an event occurs on a client connection.
         * @param sessionId the ID of the new session
         * @param eventType the type of event that occurred
         * @param properties the current client properties
         * @param previousValues the previous value for any properties that have
         * been changed - only properties that have just been updated will be
         * included in this map
         */
        void onSessionEvent(
            SessionId sessionId,
            EventType eventType,
            Map<String, String> properties,
            Map<String, String> previousValues);

        /**
         * Invoked when a client connection has been closed.
         *
         * @param sessionId the ID of the new session
         * @param properties the current client properties
         * @param closeReason the reason that the connection was closed
         */
        void onSessionClose(
            SessionId sessionId,
            Map<String, String> properties,
            CloseReason closeReason);

        /**
         * A default implementation of the {@link SessionPropertiesListener}
         * interface that logs messages to {@link Logger#debug(String)} and
         * takes no other action. This is a convenience for anyone wishing to
         * derive their own implementation.
         */
        public class Default
            extends com.dortaria.diffusion.client.callbacks.ServerHandler.Default
            implements SessionPropertiesListener {

            /**
             * The logger is static and built from Default.class, not getClass(). A subclass that
             * inherits these methods therefore still logs under this class's name. Declaring its
             * own LOG field in a subclass only hides this one for the subclass's own code.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            /**
             * {@inheritDoc}.
             * <p>
             * Logs to {@link Logger#debug(String)}.
             */
            @Override
            public void onSessionOpen(
                SessionId sessionId, Map<String, String> properties) {
                // With three or more arguments the Object... overload is used. The argument array
                // is built on every call even when debug is disabled; only the formatting and the
                // toString calls wait until the level is enabled. A null sessionId or properties
                // map is printed as "null" and does not throw.
                LOG.debug(
                    "{} - Client session {} opened : {}",
                    this, sessionId, properties);
            }

            /**
             * {@inheritDoc}.
             * <p>
             * Logs to {@link Logger#debug(String)}.
             */
            @Override
            public void onSessionEvent(
                SessionId sessionId,
                EventType eventType,
                Map<String, String> properties,
                Map<String, String> previousValues) {
                // Five placeholders take five arguments, filled strictly in order. A surplus
                // argument is ignored and a missing one leaves a literal {} in the text, so a
                // change to either side needs the other changed to match.
                LOG.debug(
                    "{} - Client session {} event : {}, "
                        + "Properties={}, Previous Values={}",
                    this, sessionId, eventType, properties, previousValues);
            }

            /**
             * {@inheritDoc}.
             * <p>
             * Logs to {@link Logger#debug(String)}.
             */
            @Override
            public void onSessionClose(
                SessionId sessionId,
                Map<String, String> properties,
                CloseReason closeReason) {
                // The message names closeReason before properties, so the argument order differs
                // from the parameter order. For CLOSED_BY_CLIENT and a map whose toString renders
                // as {a=1}, the text ends "closed - CLOSED_BY_CLIENT : {a=1}". Reordering the
                // arguments without the placeholders would swap them silently.
                LOG.debug(
                    "{} - Client session {} closed - {} : {}",
                    this, sessionId, closeReason, properties);
            }

        }
    }

    /**
     * Callback to receive the properties of a session.
     */
    public interface SessionPropertiesCallback
        extends com.dortaria.diffusion.client.callbacks.Callback {
        /**
         * Called when the properties have been retrieved.
         *
         * @param sessionId the session whose properties were requested.
         * @param propertiesMap the properties of the session.
         */
        void onReply(SessionId sessionId, Map<String, String> propertiesMap);

        /**
         * Called when the specified session was not found.
         *
         * @param sessionId the session that was not found
         */
        void onUnknownSession(SessionId sessionId);

    }

    /**
     * Contextual callback to receive the properties of a session.
     */
    public interface SessionPropertiesContextCallback<C>
        extends com.dortaria.diffusion.client.callbacks.ContextCallback<C> {
        /**
         * Called when the properties have been retrieved.
         *
         * @param context the user-supplied context
         * @param sessionId the session whose properties were requested.
         * @param propertiesMap the properties of the session.
         */
        void onReply(
            C context, SessionId sessionId, Map<String, String> propertiesMap);

        /**
         * Called when the specified session was not found.
         *
         * @param context the user-supplied context
         * @param sessionId the session that was not found
         */
        void onUnknownSession(C context, SessionId sessionId);
    }

    /**
     * A listener to register for changes to client sessions. Note that the
     * callback methods within this interface are blocking - as such they should
     * return as quickly as possible to avoid delaying other features.
     */
    public interface SessionDetailsListener extends ServerHandler {

        /**
         * Invoked when a new client connection has been opened.
         *
         * @param sessionId the id of the session opened.
         * @param sessionDetails the current properties of the client session.
         */
        void onSessionOpen(
            SessionId sessionId, SessionDetails sessionDetails);

        /**
         * Invoked when properties of a client connection have changed.
         *
         * @param sessionId the id of the session opened.
         * @param sessionDetails the current properties of the client session.
         */
        void onSessionUpdate(
            SessionId sessionId, SessionDetails sessionDetails);

        /**
         * Invoked when a new client connection has been closed.
         *
         * @param sessionId the id of the session closed.
         * @param sessionDetails the current properties of the client session.
         * @param finalState the final state of the session.
         */
        void onSessionClose(
            SessionId sessionId,
            SessionDetails sessionDetails,
            CloseReason finalState);

        /**
         * A default implementation of the {@link SessionDetailsListener}
         * interface that logs messages to {@link Logger#debug(String)} and
         * takes no other action. This is a convenience for anyone wishing to
         * derive their own implementation.
         */
        public class Default
            extends ServerHandler.Default
            implements SessionDetailsListener {

            /**
             * Several nested classes share the simple name Default. Inside each one, Default means
             * the innermost enclosing class, so every LOG gets the category of its own class and
             * never that of a sibling Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            @Override
            public void onSessionOpen(
                SessionId sessionId, SessionDetails sessionDetails) {
                // The first placeholder is filled by this, through its toString, which ties each
                // line to the listener instance that produced it when several are registered.
                LOG.debug(
                    "{} - Client session {} opened : {}",
                    this, sessionId, sessionDetails);
            }

            /**
             * Only the current details reach this method. Unlike onSessionEvent of the properties
             * listener, there is no event type and no map of previous values, so the log line
             * cannot show what changed.
             */
            @Override
            public void onSessionUpdate(
                SessionId sessionId, SessionDetails sessionDetails) {
                LOG.debug(
                    "{} - Client session {} changed : {}",
                    this, sessionId, sessionDetails);
            }

            /**
             * The close reason arrives as finalState here and as closeReason in the properties
             * listener, but both are CloseReason values and are logged the same way.
             */
            @Override
            public void onSessionClose(
                SessionId sessionId,
                SessionDetails sessionDetails,
                CloseReason finalState) {
                // As in the properties listener, finalState fills the placeholder after "closed -"
                // and sessionDetails fills the last one, which is the reverse of the parameter
                // order.
                LOG.debug(
                    "{} - Client session {} closed - {} : {}",
                    this, sessionId, finalState, sessionDetails);
            }
        }

    }

    /**
     * Callback to receive the details of a session.
     */
    public interface SessionDetailsCallback extends Callback {
        /**
         * Called when the details have been retrieved.
         *
         * @param sessionId the session whose details were requested.
         * @param sessionDetails details for the specified session.
         */
        void onReply(SessionId sessionId, SessionDetails sessionDetails);

        /**
         * Called when the specified session was not found.
         *
         * @param sessionId The session that was not found.
         */
        void onUnknownSession(SessionId sessionId);

        /**
         * A default implementation of the {@link SessionDetailsCallback}
         * interface that logs messages to various levels of {@link
         * Logger#warn(String)} and takes no other action. This is a
         * convenience for anyone wishing to derive their own implementation.
         */
        public class Default
            extends Callback.Default
            implements SessionDetailsCallback {

            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            /**
             * Only the two replies declared by SessionDetailsCallback are implemented here. Any
             * other method comes from Callback.Default unchanged.
             */
            @Override
            public void onReply(
                SessionId sessionId, SessionDetails sessionDetails) {
                // A successful reply is logged at info, not debug. It therefore appears whenever
                // info is enabled for this class's logger, without enabling debug.
                LOG.info(
                    "{} - Session Details for {} : {}",
                    this, sessionId, sessionDetails);
            }

            @Override
            public void onUnknownSession(SessionId sessionId) {
                // The unknown-session case goes to warn. The two string literals form one constant
                // expression, so splitting the message across lines adds no work at run time.
                LOG.warn(
                    "{} - Session details could not be obtained for {} : "
                        + "Session not found",
                    this, sessionId);
            }
        }

    }

    /**
     * Contextual callback to receive the details of a session.
     */
    public interface SessionDetailsContextCallback<C>
        extends ContextCallback<C> {
        /**
         * Called when the details have been retrieved.
         *
         * @param context the user-supplied context
         * @param sessionId the session whose details were requested.
         * @param sessionDetails details for the specified session.
         */
        void onReply(
            C context, SessionId sessionId, SessionDetails sessionDetails);

        /**
         * Called when the specified session was not found.
         *
         * @param context the user-supplied context
         * @param sessionId The session that was not found.
         */
        void onUnknownSession(C context, SessionId sessionId);

        /**
         * A default implementation of the {@link SessionDetailsContextCallback}
         * interface that logs messages to various levels of {@link
         * Logger#warn(String)} and takes no other action. This is a
         * convenience for anyone wishing to derive their own implementation.
         */
        public class Default<C>
            extends ContextCallback.Default<C>
            implements SessionDetailsContextCallback<C> {

            /**
             * This class declares its own C because a class nested in an interface is implicitly
             * static and cannot use the interface's type parameter. A static field is shared by
             * every parameterization, and a class literal cannot carry a type argument, so one
             * logger serves all context types.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            @Override
            public void onReply(
                C context,
                SessionId sessionId,
                SessionDetails sessionDetails) {
                // The context is appended after the details in its own placeholder. It is rendered
                // through its toString, and a null context prints as "null".
                LOG.info(
                    "{} - Session Details for {} : {} , context={}",
                    this, sessionId, sessionDetails, context);
            }

            @Override
            public void onUnknownSession(C context, SessionId sessionId) {
                // This is the same warn text as the non-context callback, with the context added
                // as a trailing placeholder so the two can be matched in logs.
                LOG.warn(
                    "{} - Session details could not be obtained for {} : "
                        + "Session not found, context={}",
                    this, sessionId, context);
            }
        }
    }

    /**
     * A queue event handler to register for message queue threshold events. The
     * callback methods within this interface are blocking - as such they should
     * return as quickly as possible to avoid delaying other features.
     */
    public interface QueueEventHandler extends ServerHandler {

        /**
         * Invoked when the message queue reaches the Upper Threshold.
         *
         * @param sessionId the session id.
         * @param currentPolicy the current policy.
         */
        void onUpperThresholdCrossed(
            SessionId sessionId, MessageQueuePolicy currentPolicy);

        /**
         * Invoked after the message queue has crossed the upper threshold and
         * has reached the Lower Threshold.
         *
         * @param sessionId the session id.
         * @param currentPolicy the current policy.
         */
        void onLowerThresholdCrossed(
            SessionId sessionId, MessageQueuePolicy currentPolicy);

        /**
         * A default implementation of the {@link QueueEventHandler} interface
         * that logs messages to {@link Logger#debug(String)} and takes no other
         * action. This is a convenience for anyone wishing to derive their own
         * implementation.
         */
        public class Default
            extends ServerHandler.Default
            implements QueueEventHandler {

            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            /**
             * The interface asks for these handlers to return quickly because they block other
             * features. This one only formats a debug line and returns.
             */
            @Override
            public void onUpperThresholdCrossed(
                SessionId sessionId, MessageQueuePolicy currentPolicy) {
                // currentPolicy is passed as an object, so how it appears depends on the toString
                // of the implementing class, which MessageQueuePolicy does not declare.
                LOG.debug(
                    "{} - Session {} with policy {} : Upper queue "
                        + "threshold crossed",
                    this, sessionId, currentPolicy);
            }

            @Override
            public void onLowerThresholdCrossed(
                SessionId sessionId, MessageQueuePolicy currentPolicy) {
                // This message differs from the upper-threshold one only in the word Lower, which
                // is the single way to tell the two events apart in the log.
                LOG.debug(
                    "{} - Session {} with policy {} : Lower queue "
                        + "threshold crossed",
                    this, sessionId, currentPolicy);
            }
        }
    }

    /**
     * Callback to receive the completion of a client operation.
     */
    public interface ClientCallback extends Callback {

        /**
         * Called on receipt of a successful status.
         */
        void onComplete();

        /**
         * A default implementation of the {@link ClientCallback} interface
         * that logs messages to {@link Logger#debug(String)} and takes no other
         * action. This is a convenience for anyone wishing to derive their own
         * implementation.
         */
        public class Default
            extends Callback.Default
            implements ClientCallback {

            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            @Override
            public void onComplete() {
                // A single argument uses the one-Object overload, so no varargs array is allocated
                // for this message.
                LOG.debug("{} - Client operation complete", this);
            }
        }
    }

    /**
     * Contextual callback to receive the completion of a client operation.
     */
    public interface ClientContextCallback<C> extends ContextCallback<C> {

        /**
         * Called on receipt of a successful status.
         *
         * @param context the user-supplied context
         */
        void onComplete(C context);

        /**
         * A default implementation of the {@link ClientContextCallback}
         * interface that logs messages to {@link Logger#debug(String)} and
         * takes no other action. This is a convenience for anyone wishing to
         * derive their own implementation.
         */
        public class Default
            <C>
            extends ContextCallback.Default<C>
            implements ClientContextCallback<C> {

            /**
             * As with the other generic Default, the raw class literal gives a single logger
             * shared by every context type of this class.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(Default.class);

            @Override
            public void onComplete(C context) {
                // Two arguments use the two-Object overload. Unlike the three-argument messages in
                // this file, no array is created when debug is disabled.
                LOG.debug(
                    "{} - Client operation complete, context={}",
                    this, context);
            }
        }
    }

    /**
     *
     * Reasons a client session will be closed.
     */
    public enum CloseReason {
        /**
         * The connection between client and server was lost during a read or
         * write.
         */
        CONNECTION_LOST,
        /**
         * The client caused an I/O exception.
         */
        IO_EXCEPTION,
        /**
         * The client was unresponsive (failure to respond to heartbeats).
         */
        CLIENT_UNRESPONSIVE,
        /**
         * The client had exceeded the configured message queue high-water mark.
         */
        MESSAGE_QUEUE_LIMIT_REACHED,
        /**
         * The client terminated the connection.
         */
        CLOSED_BY_CLIENT,
        /**
         * A message received from the client exceeded server message size
         * limit.
         */
        MESSAGE_TOO_LARGE,
        /**
         * An unexpected internal error occurred.
         */
        INTERNAL_ERROR,
        /**
         * The client sent a message that the server was unable to process.
         */
        INVALID_INBOUND_MESSAGE,
        /**
         * The client connection attempt was aborted by the server (most likely
         * by a configured authenticator).
         */
        ABORTED,
        /**
         * Messages were lost with no possibility of recovery.
         */
        LOST_MESSAGES,
        /**
         * The server was cleanly shutting down.
         */
        SERVER_CLOSING,
        /**
         * The client was closed through the ClientControl feature.
         */
        CLOSED_BY_CONTROLLER,
        /**
         * The client has been failed over to another server.
         */
        FAILED_OVER,
        /**
         * Another connection took over the session.
         */
        SESSION_TAKEN_OVER,
        /**
         * The authorisation of the session was revoked.
         */
        REVOKED,
        /**
         * The authorisation of the session expired.
         */
        EXPIRED
    }

    /**
     * Set a listener to receive updates to client session properties.
     *
     * @param listener the handler
     * @param properties the session properties to receive on events
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified handler is already registered
     * @throws SessionClosedException if this session is closed
     *
     */
    public void setSessionPropertiesListener(
        SessionPropertiesListener listener,
        String... properties)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Add a listener of the events of the sessions that the parameters select.
     *
     * @param listener the listener
     * @param parameters the sessions and the properties to report, from
     *     {@code Diffusion.newSessionEventParametersBuilder()}
     * @return completes with the registration when the server has accepted it
     * @throws IllegalArgumentException if an argument is null
     */
    CompletableFuture<Registration> addSessionEventListener(
        SessionEventStream listener,
        SessionEventParameters parameters)
        throws IllegalArgumentException;
    /**
     * Get the properties for a particular session.
     *
     * @param sessionId the ID of the session to retrieve properties for
     * @param properties the properties to retrieve
     * @param callback the callback to notify on result or error
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified callback is already registered
     * @throws SessionClosedException if this session is closed
     *
     */
    public void getSessionProperties(
        SessionId sessionId,
        Collection<String> properties,
        SessionPropertiesCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Get the properties for a particular session.
     *
     * @param sessionId the ID of the session to retrieve properties for
     * @param properties the properties to retrieve
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified callback is already registered
     * @throws SessionClosedException if this session is closed
     *
     */
    public <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> properties,
        C context,
        SessionPropertiesContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Set a listener to receive updates to client session details.
     *
     * @param detailType the details to receive on events.
     * @param listener the handler.
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified handler is already registered.
     * @throws SessionClosedException if this session is closed.
     */
    @Deprecated
    public void setSessionDetailsListener(
        Set<SessionDetails.DetailType> detailType,
        SessionDetailsListener listener)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Get the details for a particular session.
     *
     * @param sessionId the ID of the session to retrieve details for.
     * @param detailTypes the details to retrieve.
     * @param callback the callback to notify on result or error.
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified callback is already registered.
     * @throws SessionClosedException if this session is closed.
     */
    @Deprecated
    public void getSessionDetails(
        SessionId sessionId,
        Set<SessionDetails.DetailType> detailTypes,
        SessionDetailsCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Get the details for a particular session.
     *
     * @param sessionId the ID of the session to retrieve details for.
     * @param detailTypes the details to retrieve.
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the specified callback is already registered
     * @throws SessionClosedException if this session is closed
     */
    @Deprecated
    public <C> void getSessionDetails(
        SessionId sessionId,
        Set<SessionDetails.DetailType> detailTypes,
        C context,
        SessionDetailsContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Set a handler to receive updates to when the message queue threshold is
     * reached. Threshold crossing events will be generated whenever the message
     * queue reaches the Upper threshold and again when the message queue
     * consumption falls below the Lower threshold. A debounced signal is used
     * to reduce flooding.
     *
     * @param queueEventHandler the handler.
     * @throws IllegalArgumentException if the queue handler is null
     *
     * @throws SessionClosedException if this session is closed.
     */
    public void setQueueEventHandler(QueueEventHandler queueEventHandler)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Close client sessions which match the session filter. Any clients
     * still connected will be closed normally with the reason
     * {@link CloseReason#CLOSED_BY_CONTROLLER}. If the session
     * filter does not match any client sessions, the close will succeed
     * and no clients will be affected.
     *
     * @param sessionFilter only close clients of this session filter. Must be
     * a non-empty string.
     * @param reason a reason for closing the clients
     * @param callback the callback to notify on result or error.
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     * @deprecated provided nothing is specified for reason, CLOSED_BY_CONTROLLER
     * will be used for close reason.
     */
    @Deprecated
    public void close(
        SessionId sessionFilter, String reason, ClientCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Close client sessions which match the session filter. Any clients
     * still connected will be closed normally with the reason
     * {@link CloseReason#CLOSED_BY_CONTROLLER}. If the session
     * filter does not match any client sessions, the close will succeed
     * and no clients will be affected.
     *
     * @param sessionFilter only close clients of this session filter. Must be
     * a non-empty string.
     * @param callback the callback to notify on result or error.
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     */
    public void close(SessionId sessionFilter, ClientCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Close client sessions which match the session filter. Any clients
     * still connected will be closed normally with the reason
     * {@link CloseReason#CLOSED_BY_CONTROLLER}. If the session
     * filter does not match any client sessions, the close will succeed
     * and no clients will be affected.
     *
     * @param sessionFilter only close clients of this session filter. Must be
     * a non-empty string.
     * @param reason a reason for closing the clients
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error.
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     * @deprecated provided nothing is specified for reason, CLOSED_BY_CONTROLLER
     * will be used for close reason.
     */
    @Deprecated
    public <C> void close(SessionId sessionFilter, String reason, C context,
            ClientContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Close client sessions which match the session filter. Any clients
     * still connected will be closed normally with the reason
     * {@link CloseReason#CLOSED_BY_CONTROLLER}. If the session
     * filter does not match any client sessions, the close will succeed
     * and no clients will be affected.
     *
     * @param sessionFilter only close clients of this session filter. Must be
     * a non-empty string.
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error.
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     */
    public <C> void close(SessionId sessionFilter, C context,
            ClientContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Convert a string to a {@link SessionId}.
     *
     * @param sessionId the string version of the Session ID
     * @return the {@link SessionId} version of {@code sessionId}
     */
    public SessionId sessionIdFromString(String sessionId);

    /**
     * Set the outbound message conflation policy of the client sessions matched
     * by the filter. If the session filter does not match any client sessions,
     * the set will succeed and no clients will be affected.
     *
     * @param sessionFilter Only set conflation state of clients matching this
     * session filter
     * @param conflated the new conflation state
     * @param callback the callback to notify on result or error.
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     *
     * @throws SessionClosedException if this session is closed
     */
    public void setConflated(
        SessionId sessionFilter,
        boolean conflated,
        ClientCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Set the outbound message conflation policy of the client sessions matched
     * by the filter. If the session filter does not match any client sessions,
     * the set will succeed and no clients will be affected.
     *
     * @param sessionFilter Only set conflation state of clients matching this
     * session filter
     * @param conflated the new conflation state
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error.
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     *     is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     */
    public <C> void setConflated(
        SessionId sessionFilter,
        boolean conflated,
        C context,
        ClientContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Set the outbound message throttling policy of the client sessions matched
     * by the filter. If the session filter does not match any client sessions,
     * the set will succeed and no clients will be affected.
     *
     * @param sessionFilter Only set throttled state of clients matching this
     * session filter
     * @param throttlerType the type of strategy that will be used to throttle
     * outbound messages.
     * @param limit If using a rate based throttling strategy, this limit
     * determines the max number of units per second that can be sent to the
     * client. Ignored if using buffer/interval based throttler (i.e. type is
     * UNTHROTTLED).
     * @param callback the callback to notify on result or error.
     * @throws IllegalArgumentException if a mandatory argument
     * is null or if the sessionFilter is empty
     *
     * @throws SessionClosedException if this session is closed
     */
    public void setThrottled(
        SessionId sessionFilter,
        MessageQueuePolicy.ThrottlerType throttlerType,
        int limit,
        ClientCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Set the outbound message throttling policy of the client sessions matched
     * by the filter. If the session filter does not match any client sessions,
     * the set will succeed and no clients will be affected.
     *
     * @param sessionFilter Only set throttled state of clients matching this
     * session filter
     * @param throttlerType the type of strategy that will be used to throttle
     * outbound messages.
     * @param limit If using a rate based throttling strategy, this limit
     * determines the max number of events per second to send to the client.
     * Ignored if using buffer/interval based throttler (i.e. type is
     * UNTHROTTLED).
     * @param context the arbitrary context
     * @param callback the callback to notify on result or error.
     * @param <C> class type of context
     * @throws IllegalArgumentException if a mandatory argument
     * is null or if the sessionFilter is empty
     * @throws SessionClosedException if this session is closed
     *
     */
    public <C> void setThrottled(
        SessionId sessionFilter,
        MessageQueuePolicy.ThrottlerType throttlerType,
        int limit,
        C context,
        ClientContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * The holder of a session lock.
     */
    interface SessionLockDetails {

        /**
         * @return the name of the server of the session that holds the lock
         */
        String serverName();

        /**
         * @return the session that holds the lock
         */
        SessionId sessionId();

        /**
         * @return the sequence number of the acquisition of the lock
         */
        long sequence();
    }

    /**
     * A stream of the property changes of the sessions that a listener registered for.
     */
    interface SessionPropertiesStream extends com.dortaria.diffusion.client.callbacks.Stream {

        /**
         * Reasons a session event is received.
         */
        enum EventType {
            /** The properties of the session changed. */
            UPDATED,
            /** The session reconnected to the server. */
            RECONNECTED,
            /** The session failed over to another server. */
            FAILED_OVER,
            /** The session disconnected from the server. */
            DISCONNECTED
        }

        /**
         * A session opened.
         *
         * @param sessionId the session
         * @param properties the properties of the session
         */
        void onSessionOpen(SessionId sessionId, Map<String, String> properties);

        /**
         * An event occurred on a session.
         *
         * @param sessionId the session
         * @param eventType the type of event
         * @param properties the properties of the session
         * @param previousValues the previous values of the properties that changed
         */
        void onSessionEvent(
            SessionId sessionId,
            EventType eventType,
            Map<String, String> properties,
            Map<String, String> previousValues);

        /**
         * A session closed.
         *
         * @param sessionId the session
         * @param properties the properties of the session
         * @param closeReason the reason it closed
         */
        void onSessionClose(SessionId sessionId, Map<String, String> properties, CloseReason closeReason);
    }

    /**
     * A stream of the events of the sessions that a listener registered for.
     */
    interface SessionEventStream extends com.dortaria.diffusion.client.callbacks.Stream {

        /**
         * An event occurred on a session.
         *
         * @param event the event
         */
        void onSessionEvent(Event event);

        /**
         * An event of a session.
         */
        interface Event {

            /**
             * The kinds of event.
             */
            enum Type {
                /** The state of the session changed. */
                STATE,
                /** The properties of the session changed. */
                PROPERTIES
            }

            /**
             * The states of a session.
             */
            enum State {
                /** The session is open. */
                ACTIVE,
                /** The session is disconnected. */
                DISCONNECTED,
                /** The session reconnected. */
                RECONNECTED,
                /** The session failed over to another server. */
                FAILED_OVER,
                /** The session closed. */
                CLOSED
            }

            /**
             * @return the session
             */
            SessionId sessionId();

            /**
             * @return the kind of event
             */
            Type type();

            /**
             * @return the state of the session
             */
            State state();

            /**
             * @return whether the event is the opening of the session
             */
            boolean isOpenEvent();

            /**
             * @return the properties of the session
             */
            Map<String, String> properties();

            /**
             * @return the previous values of the properties that changed
             */
            Map<String, String> changedProperties();

            /**
             * @return the reason the session closed, or null if it did not
             */
            CloseReason closeReason();
        }
    }

    /**
     * The sessions and properties that a session event listener is told about.
     */
    interface SessionEventParameters {

        /**
         * @return the session filter, or null for all sessions
         */
        String filter();

        /**
         * @return the properties to report
         */
        Set<String> properties();

        /**
         * @return the time after which sessions are reported, or null
         */
        Instant after();

        /**
         * A builder of session event parameters.
         */
        interface Builder {

            /**
             * @param filter the session filter, or null for all sessions
             * @return this builder
             */
            Builder filter(String filter);

            /**
             * @param properties the properties to report
             * @return this builder
             */
            Builder properties(String... properties);

            /**
             * @param after the time after which sessions are reported, or null
             * @return this builder
             */
            Builder after(Instant after);

            /**
             * @return the parameters set so far
             */
            SessionEventParameters build();
        }
    }

    /**
     * A stream of the events of the message queues of sessions crossing their thresholds.
     */
    interface QueueEventStream extends Stream {

        /**
         * Called when the queue of a session has reached its upper threshold.
         *
         * @param sessionId the session identifier
         * @param currentPolicy the current queue policy of the session
         */
        void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy currentPolicy);

        /**
         * Called when the queue of a session has fallen to its lower threshold.
         *
         * @param sessionId the session identifier
         * @param currentPolicy the current queue policy of the session
         */
        void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy currentPolicy);
    }
}
