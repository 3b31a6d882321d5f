/*
 * Registers application control handlers with the server, tracking each registration as a
 * conversation in the session's conversation set. A registering method opens a conversation with
 * an AbstractHandlerResponseHandler, then sends a registration request that carries the
 * conversation id. RegistrationReferenceCallback turns the server's answer into either an ACTIVE
 * response or a discard on that conversation. Later payloads on the conversation go to the
 * HandlerAdapter. Closing the InternalRegistration sends a deregistration, and its success
 * delivers CLOSED. The handler's state goes from REGISTERING to ACTIVE to CLOSED, and a discard
 * also sets it to CLOSED.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.RegisteredHandlerException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of various registration types.
 *
 */
@Immutable
/* package */ abstract class AbstractRegistration {
    /**
     * Represents the state of the response handler.
     */
    private enum ResponseHandlerState {
        /**
         * Registration is pending.
         */
        REGISTERING,

        /**
         * The request was accepted and the stream is registered.
         */
        ACTIVE,

        /**
         * Closed with no further notification expected.
         */
        CLOSED,
    };
    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(AbstractRegistration.class);
    /**
     * The session.
     */
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param internalSession
     */
    /* package */ AbstractRegistration(final InternalSession internalSession) {
        this.internalSession = internalSession;
    }

    /**
     * @return the internal session
     */
    protected final InternalSession getInternalSession() {
        return this.internalSession;
    }

    /**
     * Register a custom named server control handler.
     *
     * @param parameters
     * @param apiAdapter
     */
    @SuppressWarnings("boxing")
    protected final <T> void registerServerControlHandler(
            final ControlRegistrationParameters parameters,
            final HandlerAdapter<T> apiAdapter) {
        // Both references are resolved before the conversation exists. The deregister override
        // captures the deregistration reference together with the same parameters used to
        // register, so deregistering names exactly what was registered.
        final ServiceReference<ControlRegistrationRequestImpl, Void> registration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.SERVER_CONTROL_REGISTRATION);

        final ServiceReference<ControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.SERVER_CONTROL_DEREGISTRATION);

        final ConversationSet conversations = getInternalSession().getConversations();
        // The conversation must exist before the request is sent, because its id is carried in the
        // registration request and links the server's later traffic to this handler.
        final ConversationId cid = conversations.newConversation(new AbstractHandlerResponseHandler<T>(apiAdapter) {
            /**
             * @see com.dortaria.diffusion.client.internal.services.AbstractRegistration.AbstractHandlerResponseHandler#deregister(ConversationId,
             * com.dortaria.diffusion.command.sender.ReferenceCallback)
             */
            @Override
            /* package */ void deregister(
                    final ConversationId cid,
                    final ReferenceCallback<Void> callback) {
                deregistration.sendCommand(parameters, callback);
            }
        });
        // The callback delivers ACTIVE on success, or discards the conversation with the server's
        // failure reason.
        registration.sendCommand(
                new ControlRegistrationRequestImpl(parameters, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Register a custom named topic control handler.
     *
     * @param parameters
     * @param apiAdapter
     */
    @SuppressWarnings("boxing")
    protected final <T> void registerTopicControlHandler(
            final TopicControlRegistrationParameters parameters,
            final HandlerAdapter<T> apiAdapter) {
        // This follows the same sequence as registerServerControlHandler, using the topic control
        // registration and deregistration services and request type.
        final ServiceReference<TopicControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.TOPIC_CONTROL_REGISTRATION);

        final ServiceReference<TopicControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.TOPIC_CONTROL_DEREGISTRATION);

        final ConversationSet conversations = getInternalSession().getConversations();
        final ConversationId cid = conversations.newConversation(new AbstractHandlerResponseHandler<T>(apiAdapter) {
            /**
             * @see com.dortaria.diffusion.client.internal.services.AbstractRegistration.AbstractHandlerResponseHandler#deregister(ConversationId,
             * com.dortaria.diffusion.command.sender.ReferenceCallback)
             */
            @Override
            /* package */ void deregister(
                    final ConversationId cid,
                    final ReferenceCallback<Void> callback) {
                deregistration.sendCommand(parameters, callback);
            }
        });
        registration.sendCommand(
                new TopicControlRegistrationRequest(parameters, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Callback for registration response.
     */
    @ThreadSafe
    protected class RegistrationReferenceCallback implements ReferenceCallback<Void> {
        /**
         * The conversation id.
         */
        private final ConversationId cid;

        /**
         * Constructor.
         *
         * @param cid
         *            the conversation id.
         */
        /* package */ RegistrationReferenceCallback(final ConversationId cid) {
            this.cid = cid;
        }

        /**
         * Action the registration response.
         */
        @Override
        public final void onResponse(final Void registered) {
            // The ACTIVE marker travels through the conversation as a response. onTypedResponse
            // tells it apart from handler payloads by identity.
            internalSession.getConversations().respond(cid, ResponseHandlerState.ACTIVE);
        }

        /**
         * Action the error.
         */
        @Override
        public final void onFailure(final Throwable reason) {
            // A failed registration discards the conversation while the state is still
            // REGISTERING. onDiscard therefore reports the reason to the adapter as an error, not
            // as a close, even when the session closed.
            internalSession.getConversations().discard(cid, reason);
        }
    }

    /**
     * Response handler for registration.
     */
    protected abstract class AbstractHandlerResponseHandler<T> extends AbstractResponseHandler<Object> {
        /**
         * The handler adapter.
         */
        private final HandlerAdapter<T> adapter;
        /**
         * The registration.
         */
        private InternalRegistration registration;
        /**
         * The state.
         */
        private volatile ResponseHandlerState state = ResponseHandlerState.REGISTERING;

        /**
         * Constructor.
         *
         * @param adapter
         */
        protected AbstractHandlerResponseHandler(final HandlerAdapter<T> adapter) {
            // Responses are typed as Object because one conversation carries both the
            // ResponseHandlerState markers and the handler payloads of type T.
            super(Object.class);
            this.adapter = adapter;
        }

        /**
         * Deregister the control.
         *
         * @param cid
         * @param callback
         */
        /* package */ abstract void deregister(ConversationId cid, ReferenceCallback<Void> callback);

        /**
         * @see com.dortaria.diffusion.conversation.AbstractResponseHandler#onOpen(com.dortaria.diffusion.conversation.ConversationId)
         */
        @Override
        public void onOpen(final ConversationId cid) {
            // The registration is built when the conversation opens because its close needs the
            // conversation id. This same object is later passed to activateHandler.
            registration =
                    new InternalRegistration() {
                        @Override
                        public void close() {
                            // Once the state is CLOSED, close sends nothing. Otherwise close sends
                            // a deregistration: success responds CLOSED on the conversation, and
                            // failure discards the conversation with the reason.
                            if (state != ResponseHandlerState.CLOSED) {
                                deregister(cid, new ReferenceCallback<Void>() {
                                    @Override
                                    public void onResponse(final Void ignored) {
                                        internalSession.getConversations().respond(cid, ResponseHandlerState.CLOSED);
                                    }

                                    @Override
                                    public void onFailure(final Throwable reason) {
                                        internalSession.getConversations().discard(cid, reason);
                                    }
                                });
                            }
                        }
                    };
        }

        /**
         * @see com.dortaria.diffusion.conversation.ResponseHandler#onTypedResponse(com.dortaria.diffusion.conversation.ConversationId,
         * Object)
         */
        @Override
        public boolean onTypedResponse(
                final ConversationId cid,
                final Object response) {
            // CLOSED is matched by identity and checked first. The adapter is closed, any
            // exception from it is only logged, and this is the only path that returns true.
            if (response == ResponseHandlerState.CLOSED) {
                try {
                    adapter.closeHandler();
                } catch (final Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e); //$NON-NLS-1$
                }
                state = ResponseHandlerState.CLOSED;
                return true;
            }
            try {
                // ACTIVE is expected only while REGISTERING. The assert checks this only when
                // assertions are enabled.
                if (response == ResponseHandlerState.ACTIVE) {
                    // Sanity check
                    assert state == ResponseHandlerState.REGISTERING : state;
                    adapter.activateHandler(registration);
                    state = ResponseHandlerState.ACTIVE;
                } else {
                    // Any other response is a handler payload. The cast to T is unchecked, so a
                    // payload of the wrong type fails here and takes the exception path below.
                    adapter.respondToHandler((T) response);
                }
            } catch (final Exception e) {
                // If the adapter throws, the conversation is discarded with a
                // RegisteredHandlerException, which ErrorReasonUtilities maps to
                // CALLBACK_EXCEPTION. The server is then asked to deregister, and a failed
                // deregistration is only logged at debug level.
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e); //$NON-NLS-1$
                internalSession.getConversations().discard(cid, new RegisteredHandlerException(e));
                deregister(cid, new ReferenceCallback<Void>() {
                    @Override
                    public void onResponse(final Void ignored) {
                        // ignore
                    }

                    @Override
                    public void onFailure(final Throwable reason) {
                        LOG.debug("Failed to deregister {} with the server", adapter); //$NON-NLS-1$
                    }
                });
            }
            // False is returned for ACTIVE, for payloads, and after a handler exception.
            return false;
        }

        /**
         * Action a discard.
         */
        @Override
        public void onDiscard(
                final ConversationId cid,
                final Throwable reason) {
            try {
                // A SessionClosedException after registration has left REGISTERING counts as a
                // normal close. Any other reason, or any discard while still registering, is
                // reported to the adapter as an error.
                if (state != ResponseHandlerState.REGISTERING && reason instanceof SessionClosedException) {
                    adapter.closeHandler();
                } else {
                    adapter.reportErrorToHandler(reason);
                }
            } catch (final Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e); //$NON-NLS-1$
            }
            // The state becomes CLOSED even if the adapter throws, so a later close on the
            // registration sends no deregistration.
            state = ResponseHandlerState.CLOSED;
        }
    }

    /**
     * A handler adapter.
     */
    protected static interface HandlerAdapter<T> {
        /**
         * Activate.
         */
        void activateHandler(InternalRegistration registration);

        /**
         * Respond.
         *
         * @param response
         */
        void respondToHandler(T response);

        /**
         * Error.
         *
         * @param throwable
         */
        void reportErrorToHandler(Throwable throwable);

        /**
         * Close.
         */
        void closeHandler();
    }
}
