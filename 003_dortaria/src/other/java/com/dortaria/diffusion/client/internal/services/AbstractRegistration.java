package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.ServerHandler;
import com.dortaria.diffusion.client.features.TopicTreeHandler;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * the base class for registering handlers for send and update events for topics.
 *
 */
@Immutable
abstract class AbstractRegistration {

    /**
     * The only state; the inner callbacks use it to discard conversations.
     */
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param internalSession for which the registration is occurring
     */
    public AbstractRegistration(final InternalSession internalSession) {
        this.internalSession = internalSession;
    }

    /**
     * Get internal session.
     *
     * @return session
     */
    protected final InternalSession getInternalSession() {
        return internalSession;
    }

    /**
     * Obtain a conversation service to send a registration command to the server when registering a handler.
     *
     * @param service to handle a command
     * @param cid conversation indentifier
     * @param apiHandler the specific handler to be invoked by the conversation on completion of the server call
     */
    protected final void registerServerControlHandler(
            final ServiceDefinition<?, ?> service,
            final ConversationId cid,
            final ServerHandler apiHandler) {

        final ServiceReference<ControlRegistrationRequestImpl, Void> registration =
                internalSession.getServiceLocator().obtainService(StandardServices.SERVER_CONTROL_REGISTRATION);
        final ServiceReference<ControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(StandardServices.SERVER_CONTROL_DEREGISTRATION);
        // The same parameters object is sent on registration and on deregistration, so close()
        // withdraws exactly what was registered.
        final ControlRegistrationParameters parameters = new ControlRegistrationParameters(service, ControlGroup.DEFAULT);
        // Built before the request is sent but handed out only from onActive, after the server
        // accepts the registration. Every call to close sends another deregistration command.
        final RegisteredHandler registeredHandler = new RegisteredHandler() {
            @Override
            public void close() {
                deregistration.sendCommand(parameters, new DeregistrationReferenceCallback(cid));
            }
        };

        // On success the API handler receives the closer. On failure it is never told, and the
        // conversation is discarded instead.
        registration.sendCommand(new ControlRegistrationRequestImpl(parameters, cid), new RegistrationReferenceCallback(cid) {
            @Override
            protected void onActive() {
                apiHandler.onActive(registeredHandler);
            }
        });

    }

    /**
     * Send a registration command to the server for topic control handlers.
     *
     * @param service to handle a command
     * @param cid conversation identifier
     * @param topicPath
     *            the {@link String literal} topic path
     * @param apiHandler
     *            the specific handler to be invoked by the conversation on completion of the server call
     */
    protected final void registerTopicControlHandler(
            final ServiceDefinition<?, ?> service,
            final ConversationId cid,
            final String topicPath,
            final TopicTreeHandler apiHandler) {

        final ServiceReference<TopicControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator().obtainService(StandardServices.TOPIC_CONTROL_REGISTRATION);
        final ServiceReference<TopicControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(StandardServices.TOPIC_CONTROL_DEREGISTRATION);
        final TopicControlRegistrationParameters parameters =
                new TopicControlRegistrationParameters(service, ControlGroup.DEFAULT, topicPath);
        final RegisteredHandler registeredHandler = new RegisteredHandler() {
            @Override
            public void close() {
                deregistration.sendCommand(parameters, new DeregistrationReferenceCallback(cid));
            }
        };

        // Same flow as for server control, except the handler is also given the topic path it was
        // registered for.
        registration.sendCommand(new TopicControlRegistrationRequest(parameters, cid), new RegistrationReferenceCallback(cid) {
            @Override
            protected void onActive() {
                apiHandler.onActive(topicPath, registeredHandler);
            }
        });

    }

    /**
     * The specific callback to fire depending on the conversation result of a successful server registration call.
     */
    @ThreadSafe
    protected abstract class RegistrationReferenceCallback implements ReferenceCallback<Void> {

        private final ConversationId cid;

        RegistrationReferenceCallback(final ConversationId cid) {
            this.cid = cid;
        }

        /**
         * Final, so subclasses supply only onActive and success and failure handling stay the same
         * for every registration.
         */
        @Override
        public final void onResponse(final Void registered) {
            onActive();
        }

        /**
         * A failed registration ends the conversation, so it holds no handler for a registration
         * that never took effect.
         */
        @Override
        public final void onFailure() {
            internalSession.getConversations().discard(cid);
        }

        /**
         * Role method invoked on successful response.
         */
        protected abstract void onActive();
    }

    /**
     * The deregistration callback class.
     */
    @ThreadSafe
    protected final class DeregistrationReferenceCallback implements ReferenceCallback<Void> {

        private final ConversationId cid;

        DeregistrationReferenceCallback(final ConversationId cid) {
            this.cid = cid;
        }

        /**
         * The conversation is discarded whether deregistration succeeds or fails, so closing ends
         * it once a reply or failure arrives.
         */
        @Override
        public void onResponse(final Void ignored) {
            internalSession.getConversations().discard(cid);
        }

        @Override
        public void onFailure() {
            internalSession.getConversations().discard(cid);
        }
    }
}
