/*
 * Delivers session lifecycle events from the server to a client's SessionDetailsListener. The
 * constructor installs a service that routes each SessionDetailsEvent to the conversation named by
 * its context. register creates one such conversation per listener, whose handler maps event types
 * to listener calls. It then asks the server, through SESSION_DETAILS_REGISTRATION, to send the
 * chosen details for that conversation id. The listener receives a RegisteredHandler on
 * activation, and closing it sends a deregistration for the same id.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Registration of session events.
 *
 */
@Immutable
public final class SessionDetailsRegistrationImpl
    extends AbstractRegistration
    implements SessionDetailsRegistration {


    /**
     * Constructor.
     *
     * @param internalSession
     *            the session
     * @param serviceRegistry
     *            the service registry
     */
    public SessionDetailsRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        serviceRegistry.add(
            StandardServices.SESSION_DETAILS_EVENT,
            new SessionDetailsEventService());
    }

    /**
     * A service that handles session event messages from the server against
     * a registered handler.
     */
    private static final class SessionDetailsEventService
        implements CommandService<SessionDetailsEvent, Void, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession internalSession,
                final SessionDetailsEvent request,
                final ServiceCallback<Void> callback) {

            // Only forwards the event by conversation id; turning it into listener calls happens
            // in the handler created by register.
            internalSession.getConversations().respond(
                request.getContext(),
                request);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    @Override
    public void register(
            final ClientControl control,
            final Set<SessionDetails.DetailType> requiredDetail,
            final ClientControl.SessionDetailsListener listener) {

        // Declared for Object and then cast, so a response that is not a SessionDetailsEvent would
        // throw ClassCastException in onTypedResponse.
        final ResponseHandler serviceToAPIHandlerAdapter =
            new AbstractResponseHandler<Object>(Object.class) {

                @Override
                protected boolean onTypedResponse(
                        final ConversationId id,
                        final Object request) {

                    final SessionDetailsEvent event =
                        (SessionDetailsEvent) request;
                    // OPEN and UPDATE are matched explicitly; every other event type is reported
                    // as a close, together with the event's close reason.
                    switch (event.getType()) {
                    case OPEN:
                        listener.onSessionOpen(
                            event.getSessionId(),
                            event.getSessionDetails());
                        break;
                    case UPDATE:
                        listener.onSessionUpdate(
                            event.getSessionId(),
                            event.getSessionDetails());
                        break;
                    default:
                        listener.onSessionClose(
                            event.getSessionId(),
                            event.getSessionDetails(),
                            event.getCloseReason());
                    }
                    // Returning false keeps the conversation open so later events for this
                    // listener still arrive.
                    return false;
                }

                @Override
                public void onDiscard(ConversationId id) {
                    // Reports the end of the registration to the listener when its conversation is
                    // discarded.
                    listener.onClose();
                }
            };

        final InternalSession internalSession = getInternalSession();
        final ConversationId cid =
            internalSession.getConversations().newConversation(
                    serviceToAPIHandlerAdapter);
        // register the new handler
        final ServiceLocator services =
            internalSession.getServiceLocator();
        final ServiceReference<SessionListenerRegistrationRequest, Void> register =
            services.obtainService(StandardServices.SESSION_DETAILS_REGISTRATION);

        // Built before the registration is sent so onActive can pass it to the listener. close
        // reuses cid, so the deregistration names the same conversation the registration created.
        final RegisteredHandler registeredHandler = new RegisteredHandler() {

            @Override
            public void close() {
                register.sendCommand(
                    SessionListenerRegistrationRequest.createDeregistrationRequest(
                        cid),
                    new DeregistrationReferenceCallback(cid));
            }
        };

        // The request carries both the requested detail types and cid, which is the same id
        // SessionDetailsEventService later looks up from each event's context.
        register.sendCommand(
            SessionListenerRegistrationRequest.createRegistrationRequest(
                requiredDetail,
                cid),
            new RegistrationReferenceCallback(cid) {

                @Override
                public void onActive() {
                    // This override of RegistrationReferenceCallback's activation hook hands the
                    // listener the handle whose close deregisters cid.
                    listener.onActive(registeredHandler);
                }
            });
    }
}
