/*
 * Lets a client decide, for each subscription matching a topic path, whether to defer it or route
 * it to another topic. The constructor installs the control service, which passes incoming
 * requests to the handler's conversation. Registration wraps the client handler in an adapter that
 * builds a request object for each incoming request. That object answers through the
 * ROUTING_SUBSCRIBE_CALLBACK service reference obtained at registration. It reports the server's
 * boolean reply to the client callback as completion or discard.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;

/**
 * Implementation of routing handler registration
 *
 */
public class RoutingSubscriptionHandlerRegistrationImpl
    extends AbstractRegistration implements RoutingSubscriptionHandlerRegistration {

    /**
     * Shared stateless adapter that lets the single-callback route form reuse the context form:
     * the SubscriptionCallback is passed as the context and this adapter calls back on it.
     */
    public static final SubscriptionControl.SubscriptionContextCallback<SubscriptionControl.SubscriptionCallback>
        SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER = new SubscriptionContextCallbackAdapter();

    /**
     * Constructor.
     *
     * @param session the session for this registration
     * @param services a registry to add the routing subscription control service to
     */
    public RoutingSubscriptionHandlerRegistrationImpl(
        InternalSession session,
        MutableServiceRegistry services) {

        super(session);

        // With ServiceRegistryImpl a second instance on the same registry throws
        // IllegalStateException, as the definition is already present.
        services.add(
            StandardServices.ROUTING_SUBSCRIBE_CONTROL,
            new RoutingSubscriptionControlService());
    }

    @Override
    public void registerRoutingSubscriptionHandler(final String topicPath,
        final SubscriptionControl.RoutingSubscriptionRequest.Handler handler) {

        // Obtained once per registration and shared by every request object this handler receives.
        final ServiceReference<RoutingSubscriptionResponse, Boolean> caller =
            getInternalSession().getServiceLocator()
                .obtainService(StandardServices.ROUTING_SUBSCRIBE_CALLBACK);

        registerTopicControlHandler(
            new TopicControlRegistrationParameters(
                StandardServices.ROUTING_SUBSCRIBE_CONTROL,
                ControlGroup.DEFAULT,
                topicPath),
            new HandlerAdapter<RoutingSubscriptionControlRequest>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    handler.onActive(topicPath, registration);
                }

                @Override
                public void respondToHandler(RoutingSubscriptionControlRequest response) {
                    // A fresh request object is built for each incoming request; it holds the
                    // control request and the shared reply reference.
                    handler.onSubscriptionRequest(
                        new RoutingSubscriptionRequestImpl(response, caller));
                }

                @Override
                public void reportErrorToHandler(Throwable reason) {
                    // Errors go to the session error handler and then close the client handler
                    // with its topic path.
                    getInternalSession()
                        .getErrorHandler()
                        .notifyError(new SessionErrorImpl(reason.toString(), reason));

                    handler.onClose(topicPath);
                }

                @Override
                public void closeHandler() {
                    handler.onClose(topicPath);
                }

                @Override
                public String toString() {
                    return handler.toString();
                }
            });
    }

    /**
     * Non-static so that defer and route can check the owning registration's session before
     * sending.
     */
    class RoutingSubscriptionRequestImpl implements
        SubscriptionControl.RoutingSubscriptionRequest {

        /**
         * Both the reply to a deferral and any failure are dropped, so defer gives the client no
         * feedback.
         */
        private final ReferenceCallback<Boolean> deferCallback = new ReferenceCallback<Boolean>() {

            @Override
            public void onResponse(Boolean response) {
                // response ignored
            }

            @Override
            public void onFailure(Throwable reason) {
                // failure ignored
            }
        };

        private final RoutingSubscriptionControlRequest request;
        private final ServiceReference<RoutingSubscriptionResponse, Boolean> caller;

        /**
         * Constructor.
         *
         * @param request the routing subscription control request
         * @param caller the service used to send the response
         */
        RoutingSubscriptionRequestImpl(
            RoutingSubscriptionControlRequest request,
            ServiceReference<RoutingSubscriptionResponse, Boolean> caller) {

            this.request = request;
            this.caller = caller;
        }

        @Override
        public SessionId getSessionId() {
            return request.getSessionId();
        }

        @Override
        public String getTopicPath() {
            return request.getTopicPath();
        }

        @Override
        public void defer() throws SessionClosedException {
            // The session check runs before anything is sent.
            getInternalSession().checkNotClosed();
            caller.sendCommand(request.createDeferredResponse(), deferCallback);
        }

        @Override
        public void route(String targetPath, SubscriptionControl.SubscriptionCallback cb)
            throws SessionClosedException {
            // The callback is checked here because it becomes the context for the adapter, and the
            // other route form checks only the adapter argument.
            if (cb == null) {
                throw new IllegalArgumentException("Null callback");
            }
            // For example route("a/b", cb) becomes route("a/b", cb, adapter), and a true reply
            // ends in cb.onComplete().
            route(targetPath, cb, SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
        }

        @Override
        public <C> void route(
            String targetPath,
            final C context,
            final SubscriptionControl.SubscriptionContextCallback<C> callback)
            throws SessionClosedException {

            // Both arguments are checked before the session check, so bad arguments raise
            // IllegalArgumentException even on a closed session.
            if (targetPath == null) {
                throw new IllegalArgumentException("Null target topic path");
            }
            if (callback == null) {
                throw new IllegalArgumentException("Null callback");
            }

            getInternalSession().checkNotClosed();

            caller.sendCommand(
                request.createRoutingResponse(targetPath),
                new ReferenceCallback<Boolean>() {

                    @Override
                    public void onResponse(Boolean response) {
                        // true from the server means the routing completed; false or a failed send
                        // both end in onDiscard with the same context.
                        if (response) {
                            callback.onComplete(context);
                        }
                        else {
                            callback.onDiscard(context);
                        }
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        callback.onDiscard(context);
                    }
                });
        }
    }

    /**
     * Service that handles the {@link RoutingSubscriptionControlRequest} request.
     */
    private static final class RoutingSubscriptionControlService
        implements CommandService<RoutingSubscriptionControlRequest, Void, InternalSession> {

        @Override
        public void onRequest(
            InternalSession session,
            RoutingSubscriptionControlRequest request,
            ServiceCallback<Void> callback) {

            // The request is acknowledged with a null response after it is handed to the
            // conversation; the routing or deferral decision goes back later as a separate
            // command.
            session.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Basic subscription callback adapter.
     */
    private static class SubscriptionContextCallbackAdapter
        implements SubscriptionControl.SubscriptionContextCallback<SubscriptionControl.SubscriptionCallback> {

        @Override
        public void onDiscard(SubscriptionControl.SubscriptionCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(SubscriptionControl.SubscriptionCallback callback) {
            callback.onComplete();
        }
    }

}
