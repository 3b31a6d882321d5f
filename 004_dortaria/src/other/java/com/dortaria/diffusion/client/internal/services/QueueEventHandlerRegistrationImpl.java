/*
 * Forwards message queue threshold events from the server to a client QueueEventHandler. The
 * constructor installs the queue event service in the registry. registerQueueEventHandler
 * registers a server control handler whose adapter maps each event to the lower or upper threshold
 * callback. The service routes each incoming event to the handler's conversation by its context
 * and then acknowledges it.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of queue event handler registration.
 */
@ThreadSafe
public final class QueueEventHandlerRegistrationImpl extends AbstractRegistration
    implements QueueEventHandlerRegistration {

    /**
     * Constructor.
     * @param internalSession a session for this registration
     * @param serviceRegistry a registry to amend to add the service for queue events
     */
    public QueueEventHandlerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry) {

        super(internalSession);

        // With ServiceRegistryImpl, creating a second instance against the same registry throws
        // IllegalStateException, since this definition can only be added once.
        serviceRegistry.add(StandardServices.QUEUE_EVENT_HANDLER, new QueueEventHandlerService());
    }

    /**
     * Service to handle queue events.
     */
    private static final class QueueEventHandlerService
        implements CommandService<QueueEventRequest, Void, InternalSession> {

        @Override
        public void onRequest(
            InternalSession internalSession,
            QueueEventRequest request,
            ServiceCallback<Void> callback) {

            // Pass the event to the registered handler's conversation
            internalSession.getConversations().respond(request.getContext(), request);
            // The acknowledgement follows the hand-off, so the conversation has been given the
            // event before the server's command is answered.
            callback.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    @Override
    public void registerQueueEventHandler(final ClientControl.QueueEventHandler newHandler) {

        // Registered in the DEFAULT control group with no topic path, unlike the topic control
        // registrations, which carry a path expression.
        registerServerControlHandler(
            new ControlRegistrationParameters(
                StandardServices.QUEUE_EVENT_HANDLER,
                ControlGroup.DEFAULT),
            new HandlerAdapter<QueueEventRequest>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    newHandler.onActive(registration);
                }

                @Override
                public void respondToHandler(QueueEventRequest response) {
                    // Only LOWER_THRESHOLD_CROSSED gets the lower callback; every other event
                    // value reaches onUpperThresholdCrossed.
                    switch (response.getQueueEvent()) {
                        case LOWER_THRESHOLD_CROSSED:
                            newHandler.onLowerThresholdCrossed(
                                response.getSessionId(),
                                response.getMessageQueuePolicy());
                            break;
                        default:
                            newHandler.onUpperThresholdCrossed(
                                response.getSessionId(),
                                response.getMessageQueuePolicy());
                            break;
                    }
                }

                @Override
                public void reportErrorToHandler(Throwable reason) {
                    // Errors go to the session error handler first and then close the client
                    // handler, so onClose is called both on failure and on normal closure.
                    getInternalSession()
                        .getErrorHandler()
                        .notifyError(new SessionErrorImpl(reason.toString(), reason));

                    newHandler.onClose();
                }

                @Override
                public void closeHandler() {
                    newHandler.onClose();
                }

                @Override
                public String toString() {
                    return newHandler.toString();
                }
            });
    }

}
