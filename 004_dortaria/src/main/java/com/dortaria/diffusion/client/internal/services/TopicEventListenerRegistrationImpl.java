/*
 * Registers a listener for subscriber-presence events on a topic path and relays those events back
 * to it. register builds a handler adapter, opens a conversation that holds it, and sends a
 * registration request with the conversation id and the topic path. Events arrive through the
 * service added in the constructor, which routes each one by its context to its conversation.
 * Deregistration sends the bare conversation id through a separate service.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicEventRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

@Immutable
public class TopicEventListenerRegistrationImpl extends AbstractRegistration implements TopicEventListenerRegistration {

    /**
     * Both service references are obtained once in the constructor and reused for every
     * registration.
     */
    private final ServiceReference<TopicEventRegistrationRequest, Void> registration;
    /**
     * Takes only the conversation id, so deregistration needs no topic path.
     */
    private final ServiceReference<ConversationId, Void> deregistration;

    @Override
    public void register(final String topicPath, final TopicControl.TopicEventListener handler) {

        final HandlerAdapter<TopicEventRequest> adapter = new HandlerAdapter<TopicEventRequest>() {
            @Override
            public void activateHandler(InternalRegistration reg) {
                handler.onRegistered(topicPath, reg);
            }

            @Override
            public void respondToHandler(TopicEventRequest response) {
                // HAS_SUBSCRIBERS and NO_SUBSCRIBERS pass the path carried by the event, not the
                // registered topicPath, and any other event type is dropped.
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

            @Override
            public void reportErrorToHandler(Throwable reason) {
                // Lifecycle and error callbacks receive the topicPath captured at registration.
                handler.onError(topicPath, ErrorReasonUtilities.throwableToErrorReason(reason));
            }

            @Override
            public void closeHandler() {
                handler.onClose(topicPath);
            }

            @Override
            public String toString() {
                return handler.toString();
            }
        };

        // The conversation is opened first because its id goes into the registration request.
        final ConversationId cid = getInternalSession().getConversations().newConversation(
            new AbstractHandlerResponseHandler<TopicEventRequest>(adapter) {

                @Override
                void deregister(ConversationId cid, ReferenceCallback<Void> callback) {
                    deregistration.sendCommand(cid, callback);
                }
            });

        registration.sendCommand(
            new TopicEventRegistrationRequest(cid, topicPath),
            new RegistrationReferenceCallback(cid));
    }

    public TopicEventListenerRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry registry) {

        super(session);

        registration = session.getServiceLocator().obtainService(StandardServices.TOPIC_EVENT_REGISTRATION);
        deregistration = session.getServiceLocator().obtainService(StandardServices.TOPIC_EVENT_DEREGISTRATION);

        // Adding the receiver here means TOPIC_EVENTS commands have a destination before the first
        // call to register.
        registry.add(StandardServices.TOPIC_EVENTS, new TopicEventService());
    }

    /**
     * Receiver for a {@link TopicEventRequest}.
     */
    private static final class TopicEventService
            implements CommandService<TopicEventRequest, Void, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession session,
                TopicEventRequest event,
                final ServiceCallback<Void> response) {
            // Routes the event to the conversation named by its context, then acknowledges it with
            // a null response.
            session.getConversations().respond(event.getContext(), event);
            response.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
