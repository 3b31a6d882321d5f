/*
 * Registers topic-event listeners with the server and delivers HAS_SUBSCRIBERS and NO_SUBSCRIBERS
 * notifications to them. The two public register overloads wrap either a TopicEventStream, paired
 * with a future, or a TopicEventListener in an adapter. Both then call the private register, which
 * opens a conversation and sends a TopicEventRegistrationRequest carrying its id. The local
 * TopicEventService routes each incoming TopicEventRequest by its context to that conversation,
 * whose adapter forwards the event, and then acknowledges it. Both server service references are
 * obtained once in the constructor and shared by every registration.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicEventListenerRegistration}.
 *
 */
@Immutable
public final class TopicEventListenerRegistrationImpl
    extends AbstractRegistration
    implements TopicEventListenerRegistration {

    /**
     * Takes only a ConversationId, because the conversation id alone names the listener to remove
     * on the server.
     */
    private final ServiceReference<ConversationId, Void> deregistration;
    private final ServiceReference<TopicEventRegistrationRequest, Void> registration;

    /**
     * Constructor.
     *
     * @param system the internal session
     * @param services registry to register local services with
     */
    public TopicEventListenerRegistrationImpl(
            InternalSession system,
            MutableServiceRegistry services) {

        super(system);

        // Obtained once and reused by every register call made through this instance.
        this.registration =
            system.getServiceLocator().obtainService(StandardServices.TOPIC_EVENT_REGISTRATION);
        this.deregistration =
            system.getServiceLocator().obtainService(StandardServices.TOPIC_EVENT_DEREGISTRATION);

        // Incoming topic events arrive through this local service, not through the registration
        // reply.
        services.add(StandardServices.TOPIC_EVENTS, new TopicEventService());
    }

    /**
     * Returns the future at once; it is given to the stream adapter's base class as its
     * registration future.
     */
    @Override
    public CompletableFuture<Registration> register(
            String topicPath,
            TopicControl.TopicEventStream listener) {

        // A WaitProtectedCompletableFuture is used as the result type handed back to the caller.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        register(topicPath, new TopicEventStreamAdapter(result, listener));
        return result;
    }

    /**
     * Callback-style variant. The adapter keeps topicPath because the listener's onRegistered,
     * onError and onClose all take the path.
     */
    @Override
    public void register(
            String topicPath,
            TopicControl.TopicEventListener handler) {

        register(topicPath, new TopicEventListenerAdapter(handler, topicPath));
    }

    /**
     * Shared by both public overloads. The deregistration closure is a method reference, so it
     * receives a ConversationId and sends it straight to the deregistration service.
     */
    private void register(
        String topicPath,
        HandlerAdapter<TopicEventRequest> handler) {

        // Create a conversation with a closure that triggers deregistration
        final ConversationId cid = createConversation(handler, deregistration::sendCommand);

        // Ask the server to register the listener
        registration
            .sendCommand(
                new TopicEventRegistrationRequest(cid, topicPath),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * A client notification wrapper to transform API to a legacy API.
     */
    private static final class TopicEventStreamAdapter
            extends AbstractHandlerAdapter<TopicEventRequest> {

        /**
         * The caller's stream; events, errors and close are forwarded to it.
         */
        private final TopicControl.TopicEventStream stream;

        /**
         * Constructor.
         *
         * @param registrationFuture the future completed on registration
         * @param stream the client stream
         */
        TopicEventStreamAdapter(
            WaitProtectedCompletableFuture<Registration> registrationFuture,
            TopicControl.TopicEventStream stream) {

            super(registrationFuture);
            this.stream = stream;
        }

        /**
         * Only the two subscriber events reach the stream; any other event type falls to default
         * and is ignored.
         */
        @Override
        public void respondToHandler(TopicEventRequest response) {
            switch (response.getEventType()) {
            case HAS_SUBSCRIBERS:
                stream.onHasSubscribers(response.getTopicPath());
                break;
            case NO_SUBSCRIBERS:
                stream.onNoSubscribers(response.getTopicPath());
                break;
            default:
                break;
            }
        }

        /**
         * Errors reported after registration succeeds go to the stream's onError, converted from
         * the local exception to an error reason.
         */
        @Override
        public void reportPostRegistrationError(Throwable reason) {
            stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public void closeHandler() {
            stream.onClose();
        }

        @Override
        public String toString() {
            return stream.toString();
        }
    }

    /**
     * A client notification wrapper to transform API to a legacy API.
     */
    private static final class TopicEventListenerAdapter
            extends AbstractCallbackHandlerAdapter<TopicEventRequest> {

        /**
         * The caller's listener, which receives every callback together with topicPath.
         */
        private final TopicControl.TopicEventListener handler;
        private final String topicPath;

        /**
         * Constructor.
         *
         * @param handler the client handler
         * @param topicPath the topic that has been registered
         */
        TopicEventListenerAdapter(
            TopicControl.TopicEventListener handler,
            String topicPath) {

            this.handler = handler;
            this.topicPath = topicPath;
        }

        /**
         * Tells the listener which path it registered for and gives it the registration handle.
         */
        @Override
        public void activateHandler(InternalRegistration registration) {
            handler.onRegistered(topicPath, registration);
        }

        /**
         * Same mapping as the stream adapter: other event types are dropped.
         */
        @Override
        public void respondToHandler(TopicEventRequest response) {
            switch (response.getEventType()) {
            case HAS_SUBSCRIBERS:
                handler.onHasSubscribers(response.getTopicPath());
                break;
            case NO_SUBSCRIBERS:
                handler.onNoSubscribers(response.getTopicPath());
                break;
            default:
                break;
            }
        }

        /**
         * Converts the local exception to an error reason and reports it with the registered path.
         */
        @Override
        public void onError(Throwable reason) {
            handler.onError(topicPath, ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public void closeHandler() {
            handler.onClose(topicPath);
        }

        @Override
        public String toString() {
            return handler.toString();
        }
    }

    /**
     * A service to receive notifications of topic events.
     */
    private static final class TopicEventService
        extends AbstractCommandService<TopicEventRequest, Void, InternalSession> {

        /**
         * Routes first and acknowledges second. If no conversation matches the context, respond
         * throws NoSuchConversationException before the acknowledgement line runs, and the
         * exception propagates to the base class.
         */
        @Override
        public void safeOnRequest(
                InternalSession system,
                TopicEventRequest request,
                CommandService.ServiceCallback<Void> callback)
            throws NoSuchConversationException {

            system
                .getConversations()
                .respond(request.getContext(), request);

            // Acknowledge the notification
            callback.respond(null);
        }
    }
}
