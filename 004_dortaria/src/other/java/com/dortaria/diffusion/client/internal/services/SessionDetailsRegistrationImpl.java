/*
 * Registers a listener for session open, update and close details and relays each event to it.
 * register wraps the listener in a handler adapter, opens a conversation that holds it, and sends
 * a registration request with the required detail types and the conversation id. Deregistration
 * sends a matching request through the same service. The constructor adds a receiver that routes
 * each inbound event by its context to its conversation. Errors go to the session's error handler
 * instead of to the listener.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionDetailsRegistrationImpl extends AbstractRegistration implements SessionDetailsRegistration {

    public SessionDetailsRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry registry) {

        super(session);

        // Registered in the constructor so SESSION_DETAILS_EVENT commands have a receiver before
        // any register call.
        registry.add(
                StandardServices.SESSION_DETAILS_EVENT,
                new SessionDetailsEventService());
    }

    @Override
    public void register(ClientControl clientControl,
            Set<SessionDetails.DetailType> requiredDetail,
            ClientControl.SessionDetailsListener listener) {

        final HandlerAdapter<SessionDetailsEvent> apiHandler = new HandlerAdapter<SessionDetailsEvent>() {

            @Override
            public void activateHandler(InternalRegistration registration) {
                listener.onActive(registration);
            }

            @Override
            public void respondToHandler(SessionDetailsEvent event) {
                // Only OPEN and UPDATE are matched. Every other type falls to the default and is
                // reported as a session close, along with its close reason.
                switch (event.getType()) {
                case OPEN:
                    listener.onSessionOpen(event.getSessionId(), event.getSessionDetails());
                    break;
                case UPDATE:
                    listener.onSessionUpdate(event.getSessionId(), event.getSessionDetails());
                    break;
                default:
                    listener.onSessionClose(event.getSessionId(), event.getSessionDetails(), event.getCloseReason());
                    break;
                }
            }

            @Override
            public void reportErrorToHandler(Throwable reason) {
                // The throwable's toString becomes the error message. The listener is not given
                // the error and only receives onClose.
                getInternalSession().getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
                listener.onClose();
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

        // The service reference is obtained on each call and captured by the deregister override
        // below, so both requests go through the same service.
        final InternalSession session = getInternalSession();
        final ServiceReference<SessionListenerRegistrationRequest, Void> register =
                session.getServiceLocator().obtainService(StandardServices.SESSION_DETAILS_REGISTRATION);

        // Opened before sending, because the registration request must carry this conversation id.
        final ConversationId cid = session.getConversations().newConversation(
                new AbstractHandlerResponseHandler<SessionDetailsEvent>(apiHandler) {

                    @Override
                    void deregister(ConversationId cid, ReferenceCallback<Void> deregistrationCallback) {
                        register.sendCommand(
                                SessionListenerRegistrationRequest.createDeregistrationRequest(cid),
                                deregistrationCallback);
                    }
                });

        // The registration callback is built with the same conversation id.
        register.sendCommand(
                SessionListenerRegistrationRequest.createRegistrationRequest(requiredDetail, cid),
                new RegistrationReferenceCallback(cid));
    }

    private static final class SessionDetailsEventService
            implements CommandService<SessionDetailsEvent, Void, InternalSession> {

        @Override
        public void onRequest(final InternalSession session, SessionDetailsEvent event,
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
