/*
 * Receives paged topic notifications from the server and passes each one to a client listener. The
 * constructor installs an event service in the session's registry. For each listener, register
 * opens a conversation and sends a registration command carrying that conversation's id. Incoming
 * events are routed by that id back to the conversation, whose handler adapter turns each event
 * type into the matching listener callback. Deregistration reuses the same id.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationEvent;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Implementation of paged notification registration
 */
@Immutable
public final class PagedNotificationRegistrationImpl extends AbstractRegistration implements PagedNotificationRegistration {

    /**
     * Constructor
     *
     * @param internalSession the session for this registration
     * @param serviceRegistry a registry to add the paged notification event service to
     */
    public PagedNotificationRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry) {

        super(internalSession);

        // With ServiceRegistryImpl, building a second instance against the same registry throws
        // IllegalStateException, because this definition can be added only once.
        serviceRegistry.add(
            StandardServices.PAGED_NOTIFICATION_EVENT,
            new PagedNotificationEventService());
    }

    @Override
    public void register(
        InternalTopics paging,
        InternalTopics.PagedNotificationListener topicNotificationListener) {

        // Adapter between the conversation machinery and the client listener; activation, events,
        // errors and closure each map to a listener method.
        final HandlerAdapter<PagedNotificationEvent> apiHandler =
            new HandlerAdapter<PagedNotificationEvent>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    topicNotificationListener.onRegistered(registration);
                }

                @Override
                public void respondToHandler(PagedNotificationEvent event) {
                    // ADD and UPDATE pass the content at the given index, while REMOVE passes a
                    // count from getNumber instead; any other event type produces no callback.
                    switch (event.getType()) {
                        case ADD:
                            topicNotificationListener.onAdd(
                                event.getTopicPath(),
                                event.getIndex(),
                                event.getContent());
                            break;
                        case UPDATE:
                            topicNotificationListener.onUpdate(
                                event.getTopicPath(),
                                event.getIndex(),
                                event.getContent());
                            break;
                        case REMOVE:
                            topicNotificationListener.onRemove(
                                event.getTopicPath(),
                                event.getIndex(),
                                event.getNumber());
                            break;
                    }
                }

                @Override
                public void reportErrorToHandler(Throwable ex) {
                    // The throwable is converted to an error reason before it reaches the
                    // listener.
                    topicNotificationListener
                        .onError(ErrorReasonUtilities.throwableToErrorReason(ex));
                }

                @Override
                public void closeHandler() {
                    topicNotificationListener.onClose();
                }

                @Override
                public String toString() {
                    return topicNotificationListener.toString();
                }
            };

        final InternalSession internalSession = getInternalSession();
        // The service reference is obtained before the conversation is created because the
        // conversation's deregister callback captures it to send the deregister command later.
        final ServiceReference<PagedNotificationListenerRegistrationRequest, Void> request =
            internalSession.getServiceLocator().obtainService(StandardServices.PAGED_NOTIFICATION_REGISTRATION);
        // The conversation must exist before the register command is sent, since the command
        // carries its id and events arriving for that id are routed back to this handler.
        final ConversationId cid = internalSession.getConversations().newConversation(
            new AbstractHandlerResponseHandler<PagedNotificationEvent>(apiHandler) {
                @Override
                void deregister(
                    ConversationId cid,
                    ReferenceCallback<Void> deregistrationCallback) {

                    // Deregistration is sent under the same conversation id that was used to
                    // register.
                    request.sendCommand(
                        PagedNotificationListenerRegistrationRequest.createDeregister(cid),
                        deregistrationCallback);
                }
            });
        // The RegistrationReferenceCallback receives the outcome of the register command for this
        // conversation id.
        request.sendCommand(
            PagedNotificationListenerRegistrationRequest.createRegister(cid),
            new RegistrationReferenceCallback(cid));
    }

    /**
     * Service that handles notifications with paging
     */
    private static final class PagedNotificationEventService
        implements
        CommandService<PagedNotificationEvent, Void, InternalSession> {

        @Override
        public void onRequest(
            InternalSession internalSession,
            PagedNotificationEvent request,
            ServiceCallback<Void> callback) {

            // The event's context identifies the conversation opened by register, so this hands
            // the event to that listener's adapter before acknowledging the command with a null
            // response.
            internalSession.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
