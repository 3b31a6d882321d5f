/*
 * Registers a session properties listener with the server and relays batches of session events
 * back to it. register wraps the listener in a handler adapter, opens a conversation whose handler
 * holds that adapter, and sends a registration request that carries the conversation id. The
 * constructor adds an event service to the registry, and that service routes each inbound event
 * command by its context to the matching conversation. Deregistration uses the same service
 * reference to send a deregistration request for the same id.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionPropertiesRegistrationImpl extends AbstractRegistration
    implements SessionPropertiesRegistration {

    @Override
    public void register(
            ClientControl clientControl, final Set<String> requiredProperties,
            final ClientControl.SessionPropertiesListener listener) {

        // Forwards each lifecycle step to the listener; an error is converted to an error reason
        // before onError is called.
        final HandlerAdapter<SessionPropertiesEventBatch> apiHandler =
            new HandlerAdapter<SessionPropertiesEventBatch>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    listener.onRegistered(registration);
                }

                @Override
                public void respondToHandler(SessionPropertiesEventBatch response) {
                    // Events are delivered one at a time in batch order, so an empty batch
                    // notifies nothing.
                    for (SessionPropertiesEvent event : response.getEvents()) {
                        notifyEvent(listener, event);
                    }
                }

                @Override
                public void reportErrorToHandler(Throwable reason) {
                    listener.onError(ErrorReasonUtilities.throwableToErrorReason(reason));
                }

                @Override
                public void closeHandler() {
                    listener.onClose();
                }

                @Override
                public String toString() {
                    return listener.toString();
                }
            };

        // The service reference is obtained on each call and is shared by the registration command
        // and the deregistration command below.
        final InternalSession session = getInternalSession();
        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
            session.getServiceLocator().obtainService(StandardServices.SESSION_PROPERTIES_REGISTRATION_2);

        // The conversation must exist before the request is sent, because its id goes into the
        // registration request and later identifies both inbound events and the deregistration.
        final ConversationId cid = session.getConversations().newConversation(
                new AbstractHandlerResponseHandler<SessionPropertiesEventBatch>(apiHandler) {

                    @Override
                    void deregister(ConversationId cid, ReferenceCallback<Void> deregistrationCallback) {
                        register.sendCommand(
                            SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(cid),
                            deregistrationCallback);
                    }
                });

        // The callback is built with the same conversation id, so the registration outcome is tied
        // to this conversation.
        register.sendCommand(
            SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(requiredProperties, cid),
            new RegistrationReferenceCallback(cid));
    }

    public SessionPropertiesRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry registry) {

        super(session);

        // Adding the event service here means inbound SESSION_PROPERTIES_EVENT_2 commands already
        // have a receiver when register is first called.
        registry.add(
            StandardServices.SESSION_PROPERTIES_EVENT_2,
            new SessionPropertiesEventService<>());
    }

    /**
     * Picks the listener callback from the event type. OPEN supplies only the new properties.
     * CLOSE supplies the old properties and the close reason. UPDATE supplies the update type with
     * both the new and the old properties. Any other type is ignored.
     */
    private static void notifyEvent(ClientControl.SessionPropertiesListener listener, SessionPropertiesEvent event) {
        switch (event.getType()) {
            case OPEN:
                listener.onSessionOpen(event.getSessionId(), event.getNewProperties());
                break;
            case CLOSE:
                listener.onSessionClose(event.getSessionId(), event.getOldProperties(), event.getCloseReason());
                break;
            case UPDATE:
                listener.onSessionEvent(
                    event.getSessionId(),
                    event.getUpdateType(),
                    event.getNewProperties(),
                    event.getOldProperties());
                break;
            default:
                // Nothing to do
        }
    }

    /**
     * Accepts any command type that carries a context, which is all the routing below needs.
     */
    private static final class SessionPropertiesEventService<T extends ContextInjectable>
            implements CommandService<T, Void, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession session,
                T event,
                final ServiceCallback<Void> response) {

            // The event is routed to the conversation named by its context before the command is
            // acknowledged with a null response.
            session.getConversations().respond(event.getContext(), event);
            response.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
