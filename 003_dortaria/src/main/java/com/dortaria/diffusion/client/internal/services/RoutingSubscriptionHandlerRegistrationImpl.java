/*
 * Connects server-side routing subscription requests to a user handler registered for a topic
 * path. The constructor installs a command service that hands each incoming request to the
 * conversation named by the request's context. registerRoutingSubscriptionHandler creates that
 * conversation around the user handler and then registers it with the server. Each request reaches
 * the user as a RoutingSubscriptionRequestImpl, through which the user either defers or routes it.
 * Both send a RoutingSubscriptionResponse back through the ROUTING_SUBSCRIBE_CALLBACK service
 * reference.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Registration of routing subscription handlers
 */
public class RoutingSubscriptionHandlerRegistrationImpl
        extends AbstractRegistration
        implements RoutingSubscriptionHandlerRegistration {

    /**
     * Stateless adapter shared by every request. It lets the plain-callback route overload reuse
     * the context-callback overload by passing the SubscriptionCallback itself as the context, so
     * onComplete(cb) becomes cb.onComplete(), and onDiscard works the same way.
     */
    public static final SubscriptionControl.SubscriptionContextCallback<SubscriptionControl.SubscriptionCallback> SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER
            = new SubscriptionContextCallbackAdapter();

    /**
     * Constructor.
     *
     * @param session
     *            the session
     * @param services
     *            the services to which to add the service to handle
     *            subscription requests
     */
    public RoutingSubscriptionHandlerRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry services) {
        super(session);
        // The dispatching service is installed once per registration object and then serves every
        // handler this object registers, because requests are told apart by conversation id, not
        // by service.
        services.add(
                StandardServices.ROUTING_SUBSCRIBE_CONTROL,
                new RoutingSubscriptionControlService());
    }

    /**
     * The conversation is created first because its id is what the server is given at registration
     * and what comes back as each request's context. RoutingSubscriptionControlService uses that
     * id to find this handler.
     */
    @Override
    public void registerRoutingSubscriptionHandler(
            final String topicPath,
            final SubscriptionControl.RoutingSubscriptionRequest.Handler handler) {

        // make the session-side state
        final ConversationId cid = getInternalSession()
                .getConversations()
                .newConversation(
                    new HandlerResponseHandler(
                            getInternalSession(),
                            topicPath,
                            handler));

        // register the handler with the server
        registerTopicControlHandler(
            StandardServices.ROUTING_SUBSCRIBE_CONTROL,
            cid,
            topicPath,
            handler);
    }

    /**
     * A handler of subscription requests to be used internally,
     * which wraps the given user handler.
     */
    private class HandlerResponseHandler
            extends AbstractResponseHandler<RoutingSubscriptionControlRequest> {

        private final String registeredPath;
        private final SubscriptionControl.RoutingSubscriptionRequest.Handler handler;
        /**
         * Obtained once when the handler is built and shared with every request it wraps, so all
         * replies for this topic path go out through the same service reference.
         */
        private final ServiceReference<RoutingSubscriptionResponse, Boolean> caller;

        /**
         *
         * Constructor
         *
         * @param session the session
         * @param topicPath the topic path
         * @param handler the user handler
         */
        public HandlerResponseHandler(
                InternalSession session,
                final String topicPath,
                final SubscriptionControl.RoutingSubscriptionRequest.Handler handler) {
            super(RoutingSubscriptionControlRequest.class);
            this.registeredPath = topicPath;
            this.handler = handler;
            this.caller = session.getServiceLocator()
                    .obtainService(
                        StandardServices.ROUTING_SUBSCRIBE_CALLBACK);
        }

        /**
         * Calls the user handler directly, before returning, with a wrapper that lets the user
         * answer this one request through the shared caller.
         */
        @Override
        protected boolean onTypedResponse(
                final ConversationId id,
                final RoutingSubscriptionControlRequest request) {

            handler.onSubscriptionRequest(
                    new RoutingSubscriptionRequestImpl(
                            request,
                            caller));
            return false; // keep the handler active
        }

        /**
         * Notify the client that the handler has been evicted without being
         * explicitly deregistered.
         *
         * @param cid - the conversation id
         */
        @Override
        public void onDiscard(ConversationId cid) {
            // The path saved at construction is passed so a handler registered on several paths
            // can tell which registration ended.
            handler.onClose(registeredPath);
        }
    }

    /**
     * Internal implementation of the subscription request passed to the user by
     * the session
     */
    class RoutingSubscriptionRequestImpl implements SubscriptionControl.RoutingSubscriptionRequest {

        /**
         * A callback to ask the server to defer the subscription
         */
        private final ReferenceCallback<Boolean> deferCallback =
                new ReferenceCallback<Boolean>() {

            @Override
            public void onResponse(Boolean response) {
                // we don't care
            }

            @Override
            public void onFailure() {
                // we don't care
            }
        };

        private final RoutingSubscriptionControlRequest request;

        /**
         * The same reference as the enclosing handler's caller; both defer and route send through
         * it.
         */
        private final ServiceReference<RoutingSubscriptionResponse, Boolean> caller;

        /**
         * Constructor.
         *
         * @param request
         *            The request from the server.
         * @param caller
         *            The service-reference to use in order to send the
         *            response to the server.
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
        public void defer()
                throws SessionClosedException, IllegalStateException {
            // Checks the session is open before anything is sent; the deferral's outcome is
            // ignored by deferCallback, so the user learns nothing further from it.
            getInternalSession().checkNotClosed();
            caller.sendCommand(
                    request.createDeferredResponse(),
                    deferCallback);
        }

        @Override
        public void route(
                final String targetPath,
                final SubscriptionControl.SubscriptionCallback cb)
                throws SessionClosedException, IllegalStateException {
            // Only the callback is checked here; the target path is checked by the overload below,
            // which receives cb as its context.
            if (cb == null) {
                throw new IllegalArgumentException("Null callback");
            }
            route(
                    targetPath,
                    cb,
                    SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
        }

        @Override
        public <C> void route(
                final String targetPath,
                final C context,
                final SubscriptionControl.SubscriptionContextCallback<C> callback)
                throws SessionClosedException, IllegalStateException {

            // Argument checks run before the session check, so bad arguments raise
            // IllegalArgumentException even on a closed session.
            if (targetPath == null) {
                throw new IllegalArgumentException("Null target topic path");
            }
            if (targetPath.isEmpty()) {
                throw new IllegalArgumentException(
                        "Empty target topic path");
            }
            if (callback == null) {
                throw new IllegalArgumentException("Null callback");
            }
            getInternalSession().checkNotClosed();

            // The server's Boolean reply picks the outcome: true calls onComplete with the
            // context, while false or a failed send calls onDiscard. The user callback therefore
            // sees onDiscard both when the route is declined and when the command fails.
            caller.sendCommand(
                    request.createRoutingResponse(targetPath),
                    new ReferenceCallback<Boolean>() {

                        @Override
                        public void onResponse(Boolean response) {
                            if (response) {
                                callback.onComplete(context);
                            } else {
                                callback.onDiscard(context);
                            }
                        }

                        @Override
                        public void onFailure() {
                            callback.onDiscard(context);
                        }
                    });
        }
    }

    /**
     * A service that passes routing subscription requests from the server to
     * the registered handler.
     */
    private static final class RoutingSubscriptionControlService
            implements CommandService<RoutingSubscriptionControlRequest, Void, InternalSession> {

        /**
         * Looks up the conversation by the id carried in the command's context and hands it the
         * whole command, where HandlerResponseHandler wraps it for the user.
         */
        @Override
        public void onRequest(
                final InternalSession session,
                final RoutingSubscriptionControlRequest command,
                final ServiceCallback<Void> callBack) {

            session.getConversations().respond(
                    command.getContext(),
                    command);

            // do not expect a reply via the normal routing,
            // because we expect a RoutingSubscriptionResponse command
            callBack.respond(null);
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }

    /**
     * Translates context-callback events into calls on the SubscriptionCallback that was passed as
     * the context.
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
