/*
 * Registers listeners for topic subscriber events by sending commands. Each registration opens a
 * conversation that holds an adapter for the listener, then sends a registration request carrying
 * the conversation id. The deregistration service's send is handed to the conversation as the way
 * to end it. Events arriving on the TOPIC_EVENTS service are routed to the conversation named by
 * their context, where the adapter turns the event type into a call on the listener. Stream
 * listeners get a future that completes with the Registration, while callback listeners are given
 * the registration through onRegistered.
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

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the TopicEventListenerRegistration interface using commands.
 */
@Immutable
public final class TopicEventListenerRegistrationImpl extends AbstractRegistration
    implements TopicEventListenerRegistration {

    /**
     * Carries the conversation id and topic path to the server when a listener registers.
     */
    private final ServiceReference<TopicEventRegistrationRequest, Void> registration;
    /**
     * Sent only the conversation id, as the close action given to createConversation.
     */
    private final ServiceReference<ConversationId, Void> deregistration;

    /**
     * Constructor.
     *
     * @param internalSession session
     * @param serviceRegistry services
     */
    public TopicEventListenerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        registration = internalSession.getServiceLocator().obtainService(
            StandardServices.TOPIC_EVENT_REGISTRATION);
        deregistration = internalSession.getServiceLocator().obtainService(
            StandardServices.TOPIC_EVENT_DEREGISTRATION);
        // Adds the inbound event service at construction, so events sent after any registration
        // have a handler to reach their conversation.
        serviceRegistry.add(StandardServices.TOPIC_EVENTS, new TopicEventService());
    }

    @Override
    public CompletableFuture<Registration> register(String topicPath, TopicControl.TopicEventStream listener) {
        // The future is handed to the adapter, which completes it, and is returned to the caller
        // at once, before the registration request gets a reply.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        register(topicPath, new TopicEventStreamAdapter(result, listener));
        return result;
    }

    @Override
    public void register(String topicPath, TopicControl.TopicEventListener handler) {
        // The topic path is stored in the adapter, because the listener's registration, error and
        // close callbacks take it as an argument.
        register(topicPath, new TopicEventListenerAdapter(handler, topicPath));
    }

    private void register(String topicPath, HandlerAdapter<TopicEventRequest> adapter) {
        // The conversation is created before the request is sent, so its id can be placed in the
        // request and used to route events back to this adapter.
        final ConversationId cid = createConversation(adapter, deregistration::sendCommand);
        // The reply is handled by a callback bound to the same conversation id, which ties the
        // outcome to the adapter created just above.
        registration.sendCommand(
            new TopicEventRegistrationRequest(cid, topicPath),
            new RegistrationReferenceCallback(cid));
    }

    private static final class TopicEventStreamAdapter
        extends AbstractHandlerAdapter<TopicEventRequest> {

        private final TopicControl.TopicEventStream stream;

        TopicEventStreamAdapter(
            WaitProtectedCompletableFuture<Registration> registrationFuture,
            TopicControl.TopicEventStream stream) {
            super(registrationFuture);
            this.stream = stream;
        }

        @Override
        public void respondToHandler(TopicEventRequest response) {
            // Only the two subscriber event types reach the stream; any other event type is
            // ignored.
            switch (response.getEventType()) {
            case NO_SUBSCRIBERS:
                stream.onNoSubscribers(response.getTopicPath());
                break;
            case HAS_SUBSCRIBERS:
                stream.onHasSubscribers(response.getTopicPath());
                break;
            }
        }

        @Override
        public void reportPostRegistrationError(Throwable reason) {
            // Local exceptions raised after registration are turned into an ErrorReason before the
            // stream sees them.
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
     * Unlike the stream adapter, this one is built without a future; the listener is told about
     * registration through activateHandler.
     */
    private static final class TopicEventListenerAdapter
        extends AbstractCallbackHandlerAdapter<TopicEventRequest> {

        private final TopicControl.TopicEventListener handler;
        private final String topicPath;

        TopicEventListenerAdapter(TopicControl.TopicEventListener handler, String topicPath) {
            this.handler = handler;
            this.topicPath = topicPath;
        }

        @Override
        public void activateHandler(InternalRegistration registration) {
            // Passes the registration to the listener together with the path it asked for, since
            // more than one path may share a listener.
            handler.onRegistered(topicPath, registration);
        }

        @Override
        public void respondToHandler(TopicEventRequest response) {
            switch (response.getEventType()) {
            case NO_SUBSCRIBERS:
                handler.onNoSubscribers(response.getTopicPath());
                break;
            case HAS_SUBSCRIBERS:
                handler.onHasSubscribers(response.getTopicPath());
                break;
            }
        }

        @Override
        public void onError(Throwable reason) {
            // Errors are reported with the registered topic path, while events carry the path
            // supplied in each request.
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
     * Receives topic events from the server and hands each one to the conversation it belongs to.
     */
    private static final class TopicEventService
        extends AbstractCommandService<TopicEventRequest, Void, InternalSession> {

        @Override
        public void safeOnRequest(
            InternalSession session,
            TopicEventRequest request,
            CommandService.ServiceCallback<Void> callback)
                throws NoSuchConversationException {
            // The request's context is the conversation id, so the event reaches the adapter that
            // registered it. If there is no such conversation, NoSuchConversationException is
            // thrown and the acknowledgement below is not sent.
            session.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }

    }
}
