package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.RegisteredHandlerException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Common operations for service registration handlers.
 *
 */
@Immutable
abstract class AbstractRegistration {
    private static final Logger LOG = I18nLogger.getLogger(AbstractRegistration.class);

    private final InternalSession internalSession;

    /**
     * Create a new {@link AbstractRegistration} instance.
     *
     * @param internalSession
     *            {@link InternalSession}
     */
    AbstractRegistration(InternalSession internalSession) {
        this.internalSession = internalSession;
    }

    /**
     * @return the {@link InternalSession}
     */
    protected final InternalSession getInternalSession() {
        return internalSession;
    }

    /**
     * Register a server control handler.
     *
     * @param parameters
     *            registration parameters
     * @param apiAdapter
     *            callback adapter
     * @param <T>
     *            callback response type
     */
    protected final <T> void registerServerControlHandler(
        ControlRegistrationParameters parameters,
        HandlerAdapter<T> apiAdapter) {
        final ServiceReference<ControlRegistrationRequestImpl, Void> registration =
            internalSession.getServiceLocator().obtainService(CommonServices.SERVER_CONTROL_REGISTRATION);
        final ServiceReference<ControlRegistrationParameters, Void> deregistration =
            internalSession.getServiceLocator().obtainService(CommonServices.SERVER_CONTROL_DEREGISTRATION);

        // The conversation is created before the registration request is sent because its id
        // travels in the request and the server addresses callbacks to it. The deregister function
        // ignores the id it is given and resends the same parameters.
        final ConversationId cid =
            createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        // A failed send discards the conversation, which fails the registration future through the
        // adapter. Success delivers ACTIVE, which activates the handler.
        registration
            .sendCommand(new ControlRegistrationRequestImpl(parameters, cid))
            .whenComplete(onRegistration(cid));
    }

    /**
     * Register a topic control handler.
     *
     * @param parameters
     *            registration parameters
     * @param apiAdapter
     *            callback adapter
     * @param <T>
     *            callback response type
     */
    protected final <T> void registerTopicControlHandler(
        TopicControlRegistrationParameters parameters,
        HandlerAdapter<T> apiAdapter) {

        final ServiceReference<TopicControlRegistrationRequest, Void> registration =
            internalSession.getServiceLocator().obtainService(CommonServices.TOPIC_CONTROL_REGISTRATION);
        final ServiceReference<TopicControlRegistrationParameters, Void> deregistration =
            internalSession.getServiceLocator().obtainService(CommonServices.TOPIC_CONTROL_DEREGISTRATION);

        final ConversationId cid =
            createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        registration
            .sendCommand(new TopicControlRegistrationRequest(parameters, cid))
            .whenComplete(onRegistration(cid));
    }

    /**
     * Create a handler that will receive the callback responses for a
     * registered control service.
     *
     * @param apiAdapter
     *            the control service callback target
     * @param deregister
     *            function used to deregister the handler
     * @param <T>
     *            response type
     * @return handler
     */
    protected final <T> ConversationId createConversation(
        HandlerAdapter<T> apiAdapter, Function<ConversationId, CompletableFuture<Void>> deregister) {

        final ConversationHandler<T> handler = new ConversationHandler<>(apiAdapter, deregister);
        // handler::onOpen is passed so that the InternalRegistration can be bound to the id the
        // conversation set assigns.
        return getInternalSession().getConversations().newConversation(handler::onOpen, handler);
    }

    /**
     * Returns a {@link BiConsumer} that will handle the result of a service operation to register a callback handler.
     *
     * @return consumer
     */
    protected final BiConsumer<? super Void, ? super Throwable> onRegistration(final ConversationId cid) {
        // respondIfPresent is used rather than respond, so a conversation already discarded (for
        // example by session close) is not treated as an error here.
        return (r, e) -> {
            if (e != null) {
                internalSession.getConversations().discard(cid, e);
            } else {
                internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);
            }
        };
    }

    /**
     * Returns a {@link BiConsumer} that will handle the result of a service operation to register a callback handler
     *
     * @param message
     *            message used if the registration reports errors
     * @return consumer
     */
    protected final BiConsumer<ErrorReportList, ? super Throwable> onRegistration(final ConversationId cid,
        String message) {
        // This variant is for services that report errors in an ErrorReportList. Any result other
        // than SUCCESS discards the conversation with an ErrorReportsException carrying the given
        // message and the reported errors.
        return (r, e) -> {
            if (e != null) {
                internalSession.getConversations().discard(cid, e);
            } else {
                if (ErrorReportList.SUCCESS.equals(r)) {
                    internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);
                } else {
                    final ErrorReportsException ex = new ErrorReportsException(message, r.getErrors());
                    internalSession.getConversations().discard(cid, ex);
                }
            }
        };
    }


    /**
     * Adapter interface for handler responses.
     *
     * @param <T>
     *            response type
     */
    protected interface HandlerAdapter<T> {
        /**
         * Callback has been successfully registered.
         *
         * @param internalRegistration
         */
        void activateHandler(InternalRegistration internalRegistration);

        /**
         * Handle response to callback. Supports the use of a
         * {@link CompletableFuture} pattern to respond to the server once
         * the callback has been processed.
         *
         * @param response
         *            response
         */
        void respondToHandler(T response);

        /**
         * Handler is closed. No more callback requests will be delivered.
         */
        void closeHandler();

        /**
         * Error, including session close.
         *
         * @param reason
         *            {@link Throwable} error reason
         */
        void onError(Throwable reason);

        /**
         * Handle session closed.
         * @param reason {@link Throwable} reason
         */
        void onSessionClosed(Throwable reason);
    }

    /**
     * Abstract {@link HandlerAdapter} implementation.
     *
     * @param <T>
     *            response type
     */
    protected static abstract class AbstractHandlerAdapter<T> implements HandlerAdapter<T> {
        /**
         * Returned when a registration has been successful.
         */
        private final CompletableFuture<Registration> registrationFuture;

        /**
         * Create a new {@link AbstractHandlerAdapter} instance.
         *
         * @param registrationFuture
         *            returned to the application when registration is complete
         */
        protected AbstractHandlerAdapter(WaitProtectedCompletableFuture<Registration> registrationFuture) {
            this.registrationFuture = registrationFuture;
        }

        @Override
        public final void activateHandler(InternalRegistration internalRegistration) {
            /*
             * Recursion should not occur as we are completing a
             * WaitProtectedCompletableFuture.
             */
            registrationFuture.complete(internalRegistration);
        }

        /**
         * Only the first completion of the registration future takes effect. If it has already
         * succeeded or failed, the error is passed to reportPostRegistrationError instead.
         */
        @Override
        public final void onError(Throwable reason) {
            /*
             * Recursion can occur if the callback is invoked synchronously.
             */
            if (!registrationFuture.completeExceptionally(
                ErrorReasonException.toApiException(reason))) {
                reportPostRegistrationError(reason);
            }
        }

        /**
         * Session closure never fails the registration future. ConversationHandler routes here
         * only after the handler has left REGISTERING.
         */
        @Override
        public final void onSessionClosed(Throwable reason) {
            reportPostRegistrationError(reason);
        }

        /**
         * Report an error that occurred after the registration process had
         * completed.
         *
         * @param reason
         *            {@link Throwable} reason
         */
        protected abstract void reportPostRegistrationError(Throwable reason);
    }

    /**
     * States
     */
    protected enum ResponseHandlerState {
        /**
         * Registering the handler.
         */
        REGISTERING,
        /**
         * Handler is active.
         */
        ACTIVE,
        /**
         * Handler is closed.
         */
        CLOSED
    }

    /**
     * Handle callback responses. Ensures correct closure when registrations
     * are lost or deregistered. Handle responses to callbacks. Particularly,
     * the CompletableFuture pattern of responding.
     *
     * @param <T>
     *            response type
     */
    private final class ConversationHandler<T>
        extends AbstractResponseHandler<Object> {

        /**
         * Adapter for handling callbacks and responses.
         */
        private final HandlerAdapter<T> adapter;

        /**
         * Function to deregister the handler.
         */
        private final Function<ConversationId, CompletableFuture<Void>> deregister;

        /**
         * The registration.
         */
        private InternalRegistration registration;

        /**
         * Current state.
         */
        private volatile ResponseHandlerState state = ResponseHandlerState.REGISTERING;

        /**
         * Create a new {@link ConversationHandler} instance.
         *
         * @param adapter
         *            {@link HandlerAdapter}
         * @param deregister
         *            function used to deregister the handler with the server
         */
        ConversationHandler(HandlerAdapter<T> adapter, Function<ConversationId, CompletableFuture<Void>> deregister) {
            super(Object.class);
            this.adapter = adapter;
            this.deregister = deregister;
        }

        /**
         * Handle the opening of the conversation. Allows us to associate the
         * {@link InternalRegistration} with the conversation ID.
         *
         * @param cid
         *            the {@link ConversationId}
         */
        public void onOpen(ConversationId cid) {
            // The registration is built here so it exists before ACTIVE arrives. close()
            // deregisters with the server, then either delivers CLOSED, which runs closeHandler,
            // or discards the conversation with the failure.
            registration = new InternalRegistration() {
                @Override
                public ConversationId getConversationId() {
                    return cid;
                }

                @Override
                public CompletableFuture<?> close() {
                    return deregister
                        .apply(cid)
                        .whenComplete((ignored, reason) -> {
                            final ConversationSet conversations = internalSession.getConversations();
                            if (reason == null) {
                                conversations.respondIfPresent(cid, ResponseHandlerState.CLOSED);
                            } else {
                                conversations.discard(cid, reason);
                            }
                        })
                        .thenApply(Function.identity());
                }
            };
        }

        @Override
        public boolean onTypedResponse(ConversationId id, Object response) {
            // CLOSED is checked first and returns true, which ends the conversation. An exception
            // from closeHandler is logged and does not stop the state change.
            if (response == ResponseHandlerState.CLOSED) {
                try {
                    adapter.closeHandler();
                } catch (Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
                }

                state = ResponseHandlerState.CLOSED;

                return true;
            }

            try {
                if (response == ResponseHandlerState.ACTIVE) {
                    // ACTIVE is expected exactly once, while the handler is still registering.
                    assert state == ResponseHandlerState.REGISTERING : state;
                    adapter.activateHandler(registration);
                    state = ResponseHandlerState.ACTIVE;
                } else {
                    // Any other response is a callback request for the adapter; for authenticators
                    // it is a Response future.
                    @SuppressWarnings("unchecked")
                    final T responseValue = (T)response;
                    adapter.respondToHandler(responseValue);
                }
            } catch (Exception e) {
                // A handler that throws is discarded locally and deregistered with the server.
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);

                // Discard the conversation and deregister the handler with the server
                internalSession.getConversations().discard(id, new RegisteredHandlerException(e));
                deregister
                    .apply(id)
                    .exceptionally(ex -> {
                        // A deregistration failure is only logged at debug level, because the
                        // conversation has already been discarded.
                        LOG.debug("Failed to deregister {} with the server", adapter, ex);
                        return null;
                    });

                // The pending response future is failed with CALLBACK_EXCEPTION so that the stage
                // returned to the requesting service completes instead of staying pending.
                if (response instanceof ResponseCompletableFuture) {
                    @SuppressWarnings("unchecked")
                    final ResponseCompletableFuture<?, T> cf = (ResponseCompletableFuture<?, T>)response;
                    cf.completeExceptionally(new ErrorReasonException(ErrorReason.CALLBACK_EXCEPTION, e.getMessage()));
                }
            }

            // Returning false keeps the conversation open for further callbacks.
            return false;
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            try {
                // A SessionClosedException that arrives before activation is treated as a
                // registration failure and fails the registration future. After activation it goes
                // to onSessionClosed.
                if ((state != ResponseHandlerState.REGISTERING) && (reason instanceof SessionClosedException)) {
                    adapter.onSessionClosed(reason);
                } else {
                    adapter.onError(reason);
                }
            } catch (Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
            }

            // The state is set to CLOSED even if the adapter throws.
            state = ResponseHandlerState.CLOSED;
        }
    }

    /**
     * A {@link CompletableFuture} with a request context.
     *
     * @param <C>
     *            request type
     * @param <R>
     *            response type
     */
    protected static class ResponseCompletableFuture<C, R> extends CompletableFuture<R> {
        /**
         * The request context.
         */
        private final C request;

        /**
         * Create a new {@link ResponseCompletableFuture} instance.
         *
         * @param request
         *            context
         */
        ResponseCompletableFuture(C request) {
            this.request = request;
        }

        /**
         * Return the request context.
         *
         * @return request
         */
        C getRequest() {
            return request;
        }
    }
}
