/*
 * Lets a client register a ClientControl.QueueEventStream and, in the constructor, installs the
 * QUEUE_EVENT_HANDLER service that feeds it. When the server sends a QueueEventRequest, the
 * service passes the request object itself to the conversation named in its context. The adapter
 * built in registerQueueEventHandler then calls the lower- or upper-threshold callback with the
 * session id and queue policy read from that request. Registration goes through
 * registerServerControlHandler with parameters that hold only the service and control group, with
 * no topic path.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link QueueEventHandlerRegistration} implementation.
 *
 */
@ThreadSafe
public final class QueueEventHandlerRegistrationImpl extends AbstractRegistration
        implements QueueEventHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the {@link InternalSession}
     * @param serviceRegistry the {@link MutableServiceRegistry}
     */
    public QueueEventHandlerRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry) {

        super(internalSession);
        serviceRegistry.add(
                CommonServices.QUEUE_EVENT_HANDLER,
                new QueueEventHandlerService());
    }

    /**
     * Does no decoding or mapping; choosing which callback to call is left entirely to the
     * adapter.
     */
    private static final class QueueEventHandlerService
            extends AbstractService<QueueEventRequest, Void, InternalSession> {
        @Override
        public CompletionStage<Void> safeOnRequest(
                InternalSession internalSession,
                QueueEventRequest request) throws NoSuchConversationException {

            ConversationSet conversations = internalSession.getConversations();
            // If the context names no live conversation, NoSuchConversationException propagates
            // out instead of the null result.
            conversations.respond(request.getContext(), request);

            // Completes with null immediately, without waiting for the handler's callback.
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }

    @Override
    public CompletableFuture<Registration> registerQueueEventHandler(final ClientControl.QueueEventStream handler) {

        // Never completed here; it is passed to the adapter as its registration future and
        // returned to the caller unchanged.
        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        registerServerControlHandler(
                new ControlRegistrationParameters(
                        CommonServices.QUEUE_EVENT_HANDLER,
                        ControlGroup.DEFAULT),
                new AbstractHandlerAdapter<QueueEventRequest>(result) {
                    @Override
                    public void respondToHandler(
                            QueueEventRequest response) {

                        // Only LOWER_THRESHOLD_CROSSED selects the lower callback; every other
                        // event value falls to default, so any other value the enum holds is
                        // reported as an upper crossing.
                        switch (response.getQueueEvent()) {
                            case LOWER_THRESHOLD_CROSSED:
                                handler.onLowerThresholdCrossed(
                                        response.getSessionId(),
                                        response.getMessageQueuePolicy());
                                break;
                            default:
                                handler.onUpperThresholdCrossed(
                                        response.getSessionId(),
                                        response.getMessageQueuePolicy());
                                break;
                        }
                    }

                    @Override
                    protected void reportPostRegistrationError(Throwable reason) {
                        // The Throwable is converted to an ErrorReason before reaching the
                        // handler's onError.
                        handler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                    }

                    @Override
                    public void closeHandler() {
                        handler.onClose();
                    }

                    @Override
                    public String toString() {
                        // Describes the adapter as the handler it wraps.
                        return handler.toString();
                    }
                });

        return result;
    }
}
