/*
 * Lets one session act on other client sessions: close them, set queue conflation or throttling,
 * read their properties or details, and listen for session events, property changes and queue
 * threshold crossings. One-off requests go through a ServiceReference, whose ReferenceCallback
 * reports either a response or a failure. Each plain-callback overload forwards to its context
 * form and passes the callback itself as the context, together with a stateless static adapter
 * that hands each outcome back to it. Listener setters wrap the caller's listener in a stream and
 * pass the registration future to register, which turns its completion into onActive or onClose.
 * No fields change after construction.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.ServerHandler;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionDetailsRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.ThrottleClientQueueRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of ClientControl.
 *
 */
@Immutable
public class ClientControlImpl extends AbstractFeature implements ClientControl {

    /**
     * Adapts optional error handling callbacks to error handling context
     * callbacks.
     */
    private static final ClientContextCallback<ClientCallback> CLIENT_CONTEXT_CALLBACK_ADAPTER = new ClientContextCallbackAdapter();

    /**
     * Adapts optional error handling callbacks to error handling context
     * callbacks.
     */
    private static final SessionDetailsContextCallback<SessionDetailsCallback> SESSION_DETAILS_CONTEXT_CALLBACK_ADAPTER = new SessionDetailsContextCallbackAdapter();

    /**
     * Adapts optional error handling callbacks to error handling context
     * callbacks.
     */
    private static final SessionPropertiesContextCallback<SessionPropertiesCallback> SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER = new SessionPropertiesContextCallbackAdapter();

    /**
     * Handles Registration Commands.
     */
    private final QueueEventHandlerRegistration queueEventHandlerRegistration;

    /**
     * Handles Registration Commands.
     */
    private final SessionEventRegistration sessionEventRegistration;

    /**
     * Service to allow us to send requests to throttle the client queue.
     */
    private final ServiceReference<ThrottleClientQueueRequest,Void> throttleService;

    /**
     * Service to allow us to send requests to set the client conflation.
     */
    private final ServiceReference<SetClientQueueConflationRequest,Void> conflateService;

    /**
     * Service to allow us to send requests to close client clients.
     */
    private final ServiceReference<CloseClientRequest,Void> closeService;

    /**
     * Constructor.
     *
     * @param session the owning session
     * @param internalSession The client session
     * @param queueEventHandlerRegistration Handles registration.
     * @param sessionEventRegistration Handles registration.
     */
    public ClientControlImpl(
        Session session,
        InternalSession internalSession,
        QueueEventHandlerRegistration queueEventHandlerRegistration,
        SessionEventRegistration sessionEventRegistration) {

        // The close, throttle and conflation services are obtained once here. The session
        // properties lookup obtains its service on each call instead. The protocol has no
        // throttle or session details service, so those requests fail as unsupported.
        super(session, internalSession);

        // The two registration helpers are only delegated to. Registration futures come from them,
        // and this class does not track what is registered.
        this.queueEventHandlerRegistration = queueEventHandlerRegistration;
        this.sessionEventRegistration = sessionEventRegistration;
        closeService = internalSession.getServiceLocator().obtainService(StandardServices.CLOSE_CLIENT);
        throttleService = unsupportedService();
        conflateService = internalSession.getServiceLocator().obtainService(StandardServices.SET_CLIENT_CONFLATION);
    }

    /**
     * Unlike the setter-style listeners, the future is returned to the caller as is and is not
     * passed through register, so a registration failure reaches only that future.
     */
    @Override
    public CompletableFuture<Registration> addSessionEventListener(
        SessionEventStream listener,
        SessionEventParameters parameters) throws IllegalArgumentException {

        return sessionEventRegistration.registerSessionEventStream(
            requireNonNull(listener, "listener is null"),
            requireNonNull(parameters, "parameters is null"));
    }

    @Override
    public void setSessionPropertiesListener(
        SessionPropertiesListener listener,
        final String... requiredProperties) throws IllegalArgumentException, SessionClosedException {

        // The internal session is fetched first because register needs it to report a failed
        // registration.
        final InternalSession internalSession = internalSession();
        // Arrays.asList throws NullPointerException for a null array, before the listener is
        // checked. The set also drops duplicates, so requesting "a", "a" asks for just {"a"}.
        final Set<String> properties = new HashSet<>(Arrays.asList(requiredProperties));
        requireNonNull(listener, "listener is null");
        register(
            internalSession,
            listener,
            sessionEventRegistration.registerSessionPropertiesStream(
                new SessionPropertiesStream() {
                    @Override
                    public void onSessionOpen(SessionId sessionId, Map<String, String> values) {
                        listener.onSessionOpen(sessionId, values);
                    }

                    @Override
                    public void onSessionEvent(
                        SessionId sessionId,
                        SessionPropertiesStream.EventType eventType,
                        Map<String, String> values,
                        Map<String, String> previousValues) {
                        // The stream's event type is converted to the listener's enum by constant
                        // name. valueOf throws IllegalArgumentException if the listener enum has
                        // no constant with the same name.
                        listener.onSessionEvent(
                            sessionId,
                            SessionPropertiesListener.EventType.valueOf(eventType.name()),
                            values,
                            previousValues);
                    }

                    @Override
                    public void onSessionClose(SessionId sessionId, Map<String, String> values, CloseReason closeReason) {
                        listener.onSessionClose(sessionId, values, closeReason);
                    }

                    @Override
                    public void onClose() {
                        listener.onClose();
                    }

                    @Override
                    public void onError(ErrorReason errorReason) {
                        // An error on the stream is reported to the listener only as a close, and
                        // the ErrorReason is not passed on.
                        listener.onClose();
                    }
                },
                properties));
    }

    /**
     * Tells the handler of the outcome of its registration: active with a handle that closes the
     * registration, or closed after the failure is reported to the session error handler.
     */
    private static void register(
        InternalSession internalSession,
        ServerHandler handler,
        CompletableFuture<Registration> registration) {

        // whenComplete runs the action at once on the calling thread if the future has already
        // completed; otherwise it runs on the thread that completes it. An already failed future,
        // as in setSessionDetailsListener, therefore reaches onClose before register returns.
        registration.whenComplete((r, reason) -> {
            if (reason == null) {
                // The handler receives a close action bound to this Registration, so closing it
                // closes the server-side registration.
                handler.onActive(r::close);
            }
            else {
                // The failure goes to the session error handler before onClose, because onClose
                // carries no reason.
                internalSession.getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
                handler.onClose();
            }
        });
    }

    /**
     * A reference for a service that the protocol does not offer: each request fails with
     * {@link UnsupportedServiceRequestException}.
     */
    @SuppressWarnings("unchecked")
    private static <C, R> ServiceReference<C, R> unsupportedService() {
        // A single shared instance serves every request and response type. The unchecked cast is
        // allowed because the reference is only used to send commands, and every send fails.
        return (ServiceReference<C, R>) ServiceLocator.UNSUPPORTED_SERVICE;
    }

    @Override
    public void getSessionProperties(
        SessionId sessionId,
        final Collection<String> requiredProperties,
        SessionPropertiesCallback callback) throws IllegalArgumentException, SessionClosedException {

        // The plain callback becomes the context and the adapter becomes the context callback, so
        // replies reach SessionPropertiesCallback through the adapter's forwarding methods.
        getSessionProperties(
            sessionId,
            requiredProperties,
            requireNonNull(callback, "callback is null"),
            SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        final C context,
        final SessionPropertiesContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        requireNonNull(sessionId, "sessionId is null");
        requireNonNull(requiredProperties, "requiredProperties is null");
        requireNonNull(callback, "callback is null");

        // This service is looked up on every call, unlike the close and conflation services, which
        // are held in fields.
        ServiceReference<GetSessionPropertiesRequest,GetSessionPropertiesResult> service =
            internalSession().getServiceLocator().obtainService(StandardServices.GET_SESSION_PROPERTIES);

        // Send a command...
        service.sendCommand(
            new GetSessionPropertiesRequest((InternalSessionId) sessionId, new HashSet<>(requiredProperties)),
            new ReferenceCallback<GetSessionPropertiesResult>() {

                @Override
                public void onResponse(GetSessionPropertiesResult response) {
                    // An unknown session is signalled by the sentinel result itself, compared by
                    // identity, and not by an empty property map.
                    if (response == GetSessionPropertiesResult.NO_SUCH_SESSION) {
                        callback.onUnknownSession(context, sessionId);
                    }
                    else {
                        callback.onReply(context, sessionId, response.getProperties());
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // A failed properties request is reported to the callback as an error. Details
                    // and client commands instead report to the session error handler and discard.
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                }
            });
    }

    @Override
    public void setSessionDetailsListener(
        Set<SessionDetails.DetailType> requiredDetail,
        SessionDetailsListener listener) throws IllegalArgumentException, IllegalStateException, SessionClosedException {

        // The protocol has no session details events, so the registration fails as unsupported.
        requireNonNull(requiredDetail, "requiredDetail is null");
        // A future that has already failed makes register report the unsupported service to the
        // session error handler and close the listener synchronously, before this method returns.
        final CompletableFuture<Registration> registration = new CompletableFuture<>();
        registration.completeExceptionally(new UnsupportedServiceRequestException());
        register(internalSession(), requireNonNull(listener, "listener is null"), registration);
    }

    @Override
    public void getSessionDetails(
        SessionId sessionId,
        Set<SessionDetails.DetailType> types,
        SessionDetailsCallback callback) throws IllegalArgumentException, SessionClosedException {

        getSessionDetails(
            sessionId,
            types,
            requireNonNull(callback, "callback is null"),
            SESSION_DETAILS_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSessionDetails(
        final SessionId sessionId,
        Set<SessionDetails.DetailType> types,
        final C context,
        final SessionDetailsContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        requireNonNull(sessionId, "sessionId is null");
        requireNonNull(types, "types is null");
        requireNonNull(callback, "callback is null");

        // The session is captured so that the failure callback can reach its error handler,
        // possibly on another thread.
        final InternalSession internalSession = internalSession();
        // The protocol has no session details service, so the request fails as unsupported.
        ServiceReference<GetSessionDetailsRequest,SessionDetails> service = unsupportedService();

        // Send a command...
        service.sendCommand(
            new GetSessionDetailsRequest((InternalSessionId) sessionId, types),
            new ReferenceCallback<SessionDetails>() {

                @Override
                public void onResponse(SessionDetails response) {
                    // As with properties, a missing session comes back as the NO_SESSION sentinel,
                    // which is matched by identity.
                    if (response == SessionDetailsImpl.NO_SESSION) {
                        callback.onUnknownSession(context, sessionId);
                    }
                    else {
                        callback.onReply(context, sessionId, response);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // The failure is reported to the session error handler, and the callback gets
                    // only onDiscard, not onError.
                    internalSession.getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
                    callback.onDiscard(context);
                }
            });
    }

    @Override
    public void setQueueEventHandler(QueueEventHandler handler) throws IllegalArgumentException, SessionClosedException {

        final InternalSession internalSession = internalSession();
        requireNonNull(handler, "handler is null");
        // The queue stream forwards both threshold crossings unchanged, with the session id and
        // the policy in force at the time.
        register(
            internalSession,
            handler,
            queueEventHandlerRegistration.registerQueueEventHandler(new QueueEventStream() {
                @Override
                public void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy currentPolicy) {
                    handler.onUpperThresholdCrossed(sessionId, currentPolicy);
                }

                @Override
                public void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy currentPolicy) {
                    handler.onLowerThresholdCrossed(sessionId, currentPolicy);
                }

                @Override
                public void onClose() {
                    handler.onClose();
                }

                @Override
                public void onError(ErrorReason errorReason) {
                    // As with the properties stream, a stream error reaches the handler only as
                    // onClose.
                    handler.onClose();
                }
            }));
    }

    @Override
    @Deprecated
    public void close(SessionId clientSessionId, String reason, ClientCallback callback) throws IllegalArgumentException, SessionClosedException {

        // The deprecated form keeps a close reason and forwards to the deprecated four-argument
        // close with the adapter.
        close(
            clientSessionId,
            reason,
            requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public void close(SessionId clientSessionId, ClientCallback callback) throws IllegalArgumentException, SessionClosedException {

        close(
            clientSessionId,
            requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void close(SessionId clientSessionId, C context, ClientContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        // The non-deprecated close always sends an empty reason. Arguments are checked in order:
        // session id first, then callback.
        closeService.sendCommand(
            new CloseClientRequest((InternalSessionId) requireNonNull(clientSessionId, "clientSessdionId is null"),""),
            new CallbackResponseHandler<C>(
                internalSession(),
                context,
                requireNonNull(callback, "callback is null")));
    }

    @Override
    @Deprecated
    public <C> void close(
        SessionId clientSessionId,
        String reason,
        C context,
        ClientContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        // In the deprecated form the reason is required and must be non-null, and it is checked
        // after the session id.
        closeService.sendCommand(
            new CloseClientRequest(
                (InternalSessionId) requireNonNull(clientSessionId, "clientSessionId is null"),
                requireNonNull(reason, "reason is null")),
            new CallbackResponseHandler<C>(
                internalSession(),
                context,
                requireNonNull(callback, "callback is null")));
    }

    @Override
    public void setConflated(SessionId clientSessionId, boolean conflate, ClientCallback callback) {

        setConflated(
            clientSessionId,
            conflate,
            requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void setConflated(
        SessionId clientSessionId,
        boolean conflate,
        C context,
        ClientContextCallback<C> callback) {

        // The conflate flag is sent as given. Success reaches onComplete, and any failure goes to
        // the session error handler followed by onDiscard.
        conflateService.sendCommand(
            new SetClientQueueConflationRequest(
                (InternalSessionId) requireNonNull(clientSessionId, "clientSessionId is null"),
                conflate),
            new CallbackResponseHandler<C>(
                internalSession(),
                context,
                requireNonNull(callback, "callback is null")));
    }

    @Override
    public void setThrottled(
        SessionId clientSessionId,
        MessageQueuePolicy.ThrottlerType throttlerType,
        int throttlingLimit,
        ClientCallback callback) {

        setThrottled(
            clientSessionId,
            throttlerType,
            throttlingLimit,
            requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void setThrottled(
        SessionId clientSessionId,
        MessageQueuePolicy.ThrottlerType throttlerType,
        int throttlingLimit,
        C context,
        ClientContextCallback<C> callback) {

        // throttleService is the unsupported reference, so the request fails after its arguments
        // are checked. CallbackResponseHandler then reports the failure to the error handler and
        // calls onDiscard. throttlingLimit is passed on without a range check.
        throttleService.sendCommand(
            new ThrottleClientQueueRequest(
                (InternalSessionId) requireNonNull(clientSessionId, "clientSesionId is null"),
                requireNonNull(throttlerType, "throttlerType is null"),
                throttlingLimit),
            new CallbackResponseHandler<C>(
                internalSession(),
                context,
                requireNonNull(callback, "callback is null")));
    }

    /**
     * Adapts the optional error handling callback to an error handling context
     * callback.
     */
    private static class SessionDetailsContextCallbackAdapter implements
        SessionDetailsContextCallback<SessionDetailsCallback> {

        /**
         * Each method passes the plain callback, supplied as the context, the remaining arguments
         * without the context parameter.
         */
        @Override
		public void onDiscard(SessionDetailsCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onError(SessionDetailsCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
		public void onReply(
            SessionDetailsCallback callback,
            SessionId sessionId,
            SessionDetails sessionDetails) {

            callback.onReply(sessionId, sessionDetails);
        }

        @Override
		public void onUnknownSession(SessionDetailsCallback callback, SessionId sessionId) {
            callback.onUnknownSession(sessionId);
        }
    }

    /**
     * Adapts the optional error handling session properties callback to an
     * error handling context callback.
     */
    private static class SessionPropertiesContextCallbackAdapter implements
        SessionPropertiesContextCallback<SessionPropertiesCallback> {

        /**
         * Same forwarding scheme as the details adapter, carrying a property map instead of a
         * SessionDetails object.
         */
        @Override
		public void onError(SessionPropertiesCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
        public void onDiscard(SessionPropertiesCallback callback) {
            callback.onDiscard();
        }

        @Override
		public void onReply(
            SessionPropertiesCallback callback,
            SessionId sessionId,
            Map<String, String> properties) {

            callback.onReply(sessionId, properties);
        }

        @Override
        public void onUnknownSession(SessionPropertiesCallback callback, SessionId sessionId) {
            callback.onUnknownSession(sessionId);
        }
    }

    /**
     * Adapts the optional error handling callback to a context callback.
     */
    @Immutable
    private static class ClientContextCallbackAdapter implements ClientContextCallback<ClientCallback> {

        /**
         * onComplete covers the success case for close, conflation and throttle requests.
         */
        @Override
		public void onDiscard(ClientCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onError(ClientCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
		public void onComplete(ClientCallback callback) {
            callback.onComplete();
        }
    }

    /**
     * An instance of {@link ReferenceCallback} for convenience
     */
    private static final class CallbackResponseHandler<C> implements ReferenceCallback<Void> {

        /**
         * The owning session
         */
        private final InternalSession internalSession;

        /**
         * The error handling context callback.
         */
        private final ClientContextCallback<C> callback;

        /**
         * The context for the callback.
         */
        private final C context;

        /**
         * Constructor.
         */
        CallbackResponseHandler(
            InternalSession internalSession,
            C context,
            ClientContextCallback<C> callback) {

            // All three values are final and set once, so one handler can receive its response on
            // any thread.
            this.internalSession = internalSession;
            this.callback = callback;
            this.context = context;
        }

        /**
         * Commands answered with this handler return Void. Any response counts as success, and its
         * value, always null, is ignored.
         */
        @Override
        public void onResponse(Void response) {
            // Must be a success
            callback.onComplete(context);
        }

        @Override
        public void onFailure(Throwable reason) {
            // Failures go to the session-wide error handler first. The callback then gets
            // onDiscard, which carries no reason.
            internalSession.getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
            callback.onDiscard(context);
        }
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) {
        // Parsing is delegated entirely to SessionIdImpl. The string is not checked here.
        return SessionIdImpl.parseString(sessionIdAsString);
    }
}
