/*
 * Registers client streams for session events and session property changes with the broker, and
 * routes the broker's event batches back to them. The constructor adds an inbound service for
 * event batches to the shared service registry; that service forwards each batch to the
 * conversation named by the batch's context. Each register method opens a conversation whose
 * handler feeds batch events into the caller's stream and whose close callback sends a
 * deregistration. It then sends a registration command carrying the conversation id and passes its
 * completion to the inherited onRegistration callback, which is given the future the method
 * returns.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionEventRegistration}.
 *
 */
@Immutable
public final class SessionEventRegistrationImpl extends AbstractRegistration implements SessionEventRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the managing session.
     * @param serviceRegistry the registry in which to register inbound services
     */
    public SessionEventRegistrationImpl(
        InternalSession internalSession, MutableServiceRegistry serviceRegistry) {
        // The session is kept by the base class and read back through getInternalSession.
        super(internalSession);

        // The batch service is registered at construction; with ServiceRegistryImpl, a second
        // instance built on the same registry would throw IllegalStateException because the
        // service ID is already taken.
        serviceRegistry.add(CommonServices.SESSION_PROPERTIES_EVENT_2, new SessionPropertiesEventService());
    }

    @Override
    public CompletableFuture<Registration> registerSessionEventStream(
            ClientControl.SessionEventStream stream, ClientControl.SessionEventParameters parameters) {
        // Shared between the handler, which can complete or fail it, and the caller, who receives
        // it.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        final InternalSession internalSession = getInternalSession();

        final ServiceReference<SessionEventListenerRegistrationRequest, ErrorReportList> register =
            internalSession
                .getServiceLocator()
                .obtainService(CommonServices.SESSION_EVENT_REGISTRATION);

        // A separate deregistration service is obtained here; it is only used when the
        // conversation is closed.
        final ServiceReference<ConversationId, Void> deregister =
                internalSession
                    .getServiceLocator()
                    .obtainService(CommonServices.SESSION_EVENT_DEREGISTRATION);

        // createConversation receives the handler and a function of the conversation id;
        // deregister::sendCommand sends that id as the whole deregistration request.
        final ConversationId cid =
            createConversation(
                new AbstractSessionEventHandler(result, stream) {
                    @Override
                    public void respondToHandler(SessionPropertiesEventBatch batch) {
                        // Every event in a batch is delivered in batch order to the same stream
                        // callback, with no filtering by type.
                        for (SessionPropertiesEvent event : batch.getEvents()) {
                            stream.onSessionEvent(event);
                        }
                    }
                },
                deregister::sendCommand
            );

        // A null after-time is sent as 0; otherwise it is sent as epoch milliseconds, so an
        // Instant 1.5 seconds after the epoch becomes 1500.
        final Instant afterTime = parameters.after();

        // The request carries the conversation id so the broker's batches for this listener can be
        // routed back to the conversation created above.
        register
            .sendCommand(
                new SessionEventListenerRegistrationRequest(
                    true,
                    parameters.filter(),
                    parameters.properties(),
                    (afterTime == null) ? 0 : afterTime.toEpochMilli(),
                    cid
                )
            )
            .whenComplete(onRegistration(cid, "Session filter is invalid"));

        return result;
    }

    @Override
    public CompletableFuture<Registration> registerSessionPropertiesStream(
            ClientControl.SessionPropertiesStream stream, Set<String> requiredProperties) {
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        // One service handles both registration and deregistration for properties streams, unlike
        // the two services used for session events.
        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
            getInternalSession()
                .getServiceLocator()
                .obtainService(CommonServices.SESSION_PROPERTIES_REGISTRATION_2);

        final ConversationId cid =
            createConversation(
                new AbstractSessionEventHandler(result, stream) {
                    @Override
                    public void respondToHandler(SessionPropertiesEventBatch batch) {
                        for (SessionPropertiesEvent event : batch.getEvents()) {
                            // Each event type maps to a different callback; continue moves on to
                            // the next event, and any type not listed falls to the empty default
                            // and is ignored.
                            switch (event.getType()) {
                                case OPEN:
                                    // An opened session has only new properties to report.
                                    stream.onSessionOpen(
                                        event.sessionId(),
                                        event.getNewProperties());
                                    continue;
                                case CLOSE:
                                    // A closed session reports its last known properties and the
                                    // close reason.
                                    stream.onSessionClose(
                                        event.sessionId(),
                                        event.getOldProperties(),
                                        event.closeReason());
                                    continue;
                                case UPDATE:
                                    // An update reports the update type with both new and old
                                    // properties so the stream can compare them.
                                    stream.onSessionEvent(
                                        event.sessionId(),
                                        event.getUpdateType(),
                                        event.getNewProperties(),
                                        event.getOldProperties());
                                    continue;
                                default:
                            }
                        }
                    }
                },
                conversationId ->
                    register.sendCommand(
                        SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(conversationId)));

        // The deregistration built for the conversation above reuses this same service reference,
        // sending a deregistration request for the conversation id.
        register
            .sendCommand(
                SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(
                    requiredProperties,
                    cid
                )
            )
            .whenComplete(onRegistration(cid));

        return result;
    }

    /**
     * Process requests from the broker to handle response to an outstanding
     * session properties registration request.
     *
     */
    private static final class SessionPropertiesEventService
            extends AbstractService<SessionPropertiesEventBatch, Void, InternalSession> {

        @Override
        public CompletionStage<Void> safeOnRequest(
                InternalSession internalSession,
                SessionPropertiesEventBatch request)
                    throws NoSuchConversationException {

            // respond can throw NoSuchConversationException for an unknown context, and this
            // method passes it on rather than ignoring it; otherwise it completes with null.
            internalSession.getConversations().respond(request.getContext(), request);
            return ConcurrencyUtilities.nullCompletedFuture();
        }
    }

    /**
     * Base class for session event registration responses.
     *
     */
    private abstract static class AbstractSessionEventHandler
    extends AbstractRegistration.AbstractHandlerAdapter<SessionPropertiesEventBatch> {

        /**
         * Typed as the common Stream so one base class serves both session event and session
         * properties streams for errors and closing.
         */
        private final Stream stream;

        private AbstractSessionEventHandler(
            WaitProtectedCompletableFuture<Registration> registrationFuture, Stream listener) {
            super(registrationFuture);

            this.stream = listener;
        }

        @Override
        protected final void reportPostRegistrationError(Throwable reason) {
            // Errors after registration are converted to an ErrorReason and reported on the
            // stream.
            stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public final void closeHandler() {
            // Closing the conversation closes the user's stream.
            stream.onClose();
        }

        @Override
        public final String toString() {
            // Delegates to the stream so log output identifies the user's stream.
            return stream.toString();
        }
    }
}
