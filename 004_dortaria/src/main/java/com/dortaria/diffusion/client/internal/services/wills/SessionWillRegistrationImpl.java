/*
 * Registers a remove-topics will for a topic path and turns the server's replies into calls on the
 * caller's TopicTreeHandler. Each call opens a conversation whose Handler holds that
 * registration's state. The service callbacks never call the handler directly: they pass one of
 * the static actions back through the conversation set with respond, or discard the conversation
 * on failure. The Handler applies each action to move from REGISTERING to ACTIVE or CLOSED, and
 * reaching CLOSED finishes the conversation. The Registration built in onOpen sends a
 * deregistration command and routes CLOSE_ACTION through the same conversation, so onClose follows
 * the server's confirmation.
 */
package com.dortaria.diffusion.client.internal.services.wills;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.WillRegistrationResult;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * Implements {@link SessionWillRegistration}.
 *
 */
public class SessionWillRegistrationImpl implements SessionWillRegistration {

    /**
     * Supplies the service locator once at construction and the conversation set on every
     * registration; the set is read per call rather than cached because a session such as
     * AbstractInternalSession can replace it.
     */
    private final InternalSession session;
    /**
     * Sends the will registration request; its WillRegistrationResult reply decides between the
     * success and conflict actions.
     */
    private final ServiceReference<TopicWillParameters, WillRegistrationResult>
        registrationService;
    /**
     * Used only by Registration.close to remove a will that was registered earlier.
     */
    private final ServiceReference<TopicWillParameters, Void>
        deregistrationService;

    /**
     * Constructor.
     *
     * @param session
     *            the session
     */
    public SessionWillRegistrationImpl(InternalSession session) {
        this.session = session;
        final ServiceLocator serviceLocator = session.getServiceLocator();
        this.registrationService = serviceLocator.obtainService(
            StandardServices.TOPIC_SCOPED_WILL_REGISTRATION);
        this.deregistrationService = serviceLocator.obtainService(
            StandardServices.TOPIC_SCOPED_WILL_DEREGISTRATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerRemoveTopics(
            String topicPath,
            final TopicTreeHandler registrationHandler) {

        // The same parameters object goes into the registration request, into the Handler for
        // topic paths in callbacks, and into the later deregistration command, so close removes
        // exactly the will that was registered.
        final TopicWillParameters parameters = new TopicWillParameters(
            topicPath,
            TopicWillParameters.Will.REMOVE_TOPICS);

        final ConversationSet conversations = session.getConversations();
        // The conversation is created before the command is sent, so cid already exists when the
        // reply callback runs.
        final ConversationId cid = conversations.newConversation(new Handler(parameters, registrationHandler));

        registrationService.sendCommand(
            parameters,
            new ReferenceCallback<WillRegistrationResult>() {

            @Override
            public void onResponse(WillRegistrationResult response) {
                // Any result other than SUCCESS is reported to the caller as a registration
                // conflict.
                switch (response) {
                case SUCCESS:
                    // Hands the action to this conversation's Handler, which runs it against its
                    // current state rather than on this callback's own terms.
                    conversations.respond(cid, REGISTRATION_SUCCESS_ACTION);
                    break;
                default:
                    conversations.respond(cid, REGISTRATION_CONFLICT_ACTION);
                    break;
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                // Discarding while the Handler is still REGISTERING makes onDiscard report onError
                // with a reason mapped from the throwable.
                conversations.discard(cid, reason);
            }
        });
    }

    /**
     * An action performed by the registration handler.
     *
     */
    private interface RegistrationHandlerAction {

        /**
         * The state of the handler.
         *
         */
        enum State {
            /**
             * In the process of registering.
             */
            REGISTERING,

            /**
             * Active.
             */
            ACTIVE,

            /**
             * Closed.
             */
            CLOSED
        }

        /**
         * Executes the action.
         *
         * @param currentState
         *            the current state of the registration handler
         * @param parameters
         *            the registration parameters
         * @param registrationHandler
         *            the callback for the registration
         * @param registration
         *            the registration
         * @return the new state of the registration handler
         */
        State onResponse(
            State currentState,
            TopicWillParameters parameters,
            TopicTreeHandler registrationHandler,
            Registration registration);
    }

    /**
     * Called when the registration is successful.
     */
    private static final RegistrationHandlerAction REGISTRATION_SUCCESS_ACTION =
        new RegistrationHandlerAction() {

            // Gives the caller the registration; returning ACTIVE keeps the conversation open so a
            // later close can respond on the same cid.
            @Override
            public State onResponse(
                    State currentState,
                    TopicWillParameters parameters,
                    TopicTreeHandler registrationHandler,
                    Registration registration) {
                registrationHandler.onRegistered(parameters.getTopicPath(), registration);
                return State.ACTIVE;
            }
        };

    /**
     * Called when the registration is not successful, reported as a
     * registration conflict.
     */
    private static final RegistrationHandlerAction REGISTRATION_CONFLICT_ACTION =
        new RegistrationHandlerAction() {

            // Reports the conflict and returns CLOSED, which ends the conversation; the caller
            // never receives a Registration.
            @Override
            public State onResponse(
                    State currentState,
                    TopicWillParameters parameters,
                    TopicTreeHandler registrationHandler,
                    Registration registration) {
                registrationHandler.onError(
                    parameters.getTopicPath(),
                    ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT);
                return State.CLOSED;
            }
        };

    /**
     * Called when an existing will registration is closed.
     */
    private static final RegistrationHandlerAction CLOSE_ACTION =
        new RegistrationHandlerAction() {

            // Runs after the server confirms deregistration; returning CLOSED ends the
            // conversation and makes later close calls do nothing.
            @Override
            public State onResponse(
                    State currentState,
                    TopicWillParameters parameters,
                    TopicTreeHandler registrationHandler,
                    Registration registration) {
                registrationHandler.onClose(parameters.getTopicPath());
                return State.CLOSED;
            }
        };

    /**
     * Handles the responses from a topic tree registration.
     */
    private final class Handler extends AbstractResponseHandler<RegistrationHandlerAction> {

        private final TopicWillParameters parameters;
        private final TopicTreeHandler registrationHandler;
        /**
         * Assigned in onOpen and passed to every action, so the success action can give it to the
         * caller.
         */
        private Registration registration;
        /**
         * Volatile because close may read it on the caller's thread while responses and discards
         * write it on another.
         */
        private volatile RegistrationHandlerAction.State state;

        private Handler(TopicWillParameters parameters, TopicTreeHandler registrationHandler) {
            super(RegistrationHandlerAction.class);
            this.state = RegistrationHandlerAction.State.REGISTERING;
            this.parameters = parameters;
            this.registrationHandler = registrationHandler;
        }

        @Override
        public void onOpen(final ConversationId cid) {
            registration = new Registration() {

                @Override
                public void close() {
                    // Once CLOSED, by conflict, a confirmed close or a discard, no deregistration
                    // command is sent.
                    if (state != RegistrationHandlerAction.State.CLOSED) {
                        deregistrationService.sendCommand(parameters, new ReferenceCallback<Void>() {

                            @Override
                            public void onResponse(Void response) {
                                session.getConversations().respond(cid, CLOSE_ACTION);
                            }

                            @Override
                            public void onFailure(Throwable reason) {
                                // A failed deregistration discards the conversation; onDiscard
                                // then reports onError, unless the failure is a
                                // SessionClosedException on an ACTIVE registration, which gets
                                // onClose.
                                session.getConversations().discard(cid, reason);
                            }
                        });
                    }
                }
            };
        }

        @Override
        protected boolean onTypedResponse(
            ConversationId id,
            final RegistrationHandlerAction response) {
            // The action decides the new state from the old one; for example, on success
            // REGISTERING becomes ACTIVE and the caller's onRegistered runs.
            state = response.onResponse(state, parameters, registrationHandler, registration);
            // True only once the handler is CLOSED, signalling that the conversation is finished.
            return state == RegistrationHandlerAction.State.CLOSED;
        }

        @Override
        public void onDiscard(ConversationId cid, final Throwable reason) {
            final String topicPath = parameters.getTopicPath();
            // Example: if the session closes while ACTIVE, the caller gets onClose; a
            // SessionClosedException during REGISTERING, or any other throwable in any state, gets
            // onError instead.
            if (state == RegistrationHandlerAction.State.REGISTERING || !(reason instanceof SessionClosedException)) {
                registrationHandler.onError(topicPath, ErrorReasonUtilities.throwableToErrorReason(reason));
            }
            else {
                registrationHandler.onClose(topicPath);
            }
            state = RegistrationHandlerAction.State.CLOSED;
        }
    }
}
