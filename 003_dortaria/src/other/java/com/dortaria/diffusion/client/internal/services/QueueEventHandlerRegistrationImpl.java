/*
 * Passes message-queue threshold events from the server to registered QueueEventHandlers. The
 * constructor installs a service that hands each QueueEventRequest to the conversation named by
 * its context. registerQueueEventHandler creates a conversation whose handler turns the event kind
 * into a lower-threshold or upper-threshold call, and registers that conversation with the server.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;

import net.jcip.annotations.ThreadSafe;

/**
 * Registration of queue event handlers.
 *
 */
@ThreadSafe
public final class QueueEventHandlerRegistrationImpl extends AbstractRegistration
    implements QueueEventHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            the session
     * @param serviceRegistry
     *            the service registry
     */
    public QueueEventHandlerRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        serviceRegistry.add(
            StandardServices.QUEUE_EVENT_HANDLER,
            new QueueEventHandlerService());
    }

    /**
     * A service that handles queue threshold messages from the server against
     * a registered handler.
     */
    private static final class QueueEventHandlerService
        implements CommandService<QueueEventRequest, Void, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession internalSession,
                final QueueEventRequest request,
                final ServiceCallback<Void> callback) {

            // Dispatches by conversation id only; which handler method runs is decided by the
            // handler built in registerQueueEventHandler.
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
    public void registerQueueEventHandler(final ClientControl.QueueEventHandler newHandler) {

        final ResponseHandler serviceToAPIHandlerAdapter =
            new AbstractResponseHandler<QueueEventRequest>(
                    QueueEventRequest.class) {

                @Override
                protected boolean onTypedResponse(
                        final ConversationId id,
                        final QueueEventRequest request) {

                    // Only LOWER_THRESHOLD_CROSSED is matched. Any other event value is delivered
                    // as an upper-threshold crossing, with the same session id and queue policy.
                    switch (request.getQueueEvent()) {
                    case LOWER_THRESHOLD_CROSSED:
                        newHandler.onLowerThresholdCrossed(
                            request.getSessionId(),
                            request.getMessageQueuePolicy());
                        break;
                    default:
                        newHandler.onUpperThresholdCrossed(
                            request.getSessionId(),
                            request.getMessageQueuePolicy());

                    }
                    // Returning false keeps the conversation, so the handler keeps receiving
                    // events.
                    return false;
                }

                @Override
                public void onDiscard(ConversationId id) {
                    // When the conversation is discarded, the user handler is told its
                    // registration has ended.
                    newHandler.onClose();
                }
            };

        // Created before registration because this id is what registerServerControlHandler sends;
        // unlike topic handlers, no topic path is involved.
        ConversationId cid = getInternalSession().getConversations()
                .newConversation(serviceToAPIHandlerAdapter);
        // register the new handler
        registerServerControlHandler(
            StandardServices.QUEUE_EVENT_HANDLER,
            cid,
            newHandler);
    }
}
