/*
 * Registers update sources for a topic path and drives each one through the states the server
 * reports. registerUpdateSource opens a conversation whose handler is a StateResponseHandler, then
 * sends a registration request. The server's reply and each later UpdateSourceStateRequest are fed
 * into that conversation as StateChange objects. The handler checks that every change starts from
 * the state it holds, calls onRegistered, onActive, onStandby or onClose on the source, and while
 * active gives the source an updater that sends set and delta requests through the shared
 * SourceDispatcher. An exception from the source discards the conversation and sends a
 * deregistration request.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.RegisteredHandlerException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceState;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequest;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link UpdateSourceRegistration}.
 *
 */
@Immutable
public final class UpdateSourceRegistrationImpl
    implements UpdateSourceRegistration {

    private static final Logger LOG = I18nLogger.getLogger(UpdateSourceRegistrationImpl.class);

    private final InternalSession session;
    /**
     * A single dispatcher, created in the constructor, is passed to every updater this instance
     * builds; it sends through setService and deltaService.
     */
    private final UpdateSourceUpdaterImpl.Dispatcher dispatcher;
    private final DataTypes dataTypes;
    private final TopicSelectorParser topicSelectorParser;

    /**
     * The registration reply carries the source's first state, which registerUpdateSource turns
     * into a change from INIT.
     */
    private final ServiceReference<UpdateSourceRegistrationRequest, UpdateSourceState> registrationService;
    private final ServiceReference<UpdateSourceDeregistrationRequest, Void> deregistrationService;
    private final ServiceReference<UpdateSourceSetRequest, UpdateResult> setService;
    private final ServiceReference<UpdateSourceDeltaRequest, UpdateResult> deltaService;

    /**
     * Constructor.
     *
     * @param session the internal session
     * @param services registry to register local services with
     * @param dataTypes the data types
     * @param topicSelectorParser the topic selector parser
     */
    public UpdateSourceRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry services,
            DataTypes dataTypes,
            TopicSelectorParser topicSelectorParser) {

        this.session = session;
        this.dataTypes = dataTypes;
        this.topicSelectorParser = topicSelectorParser;

        // Server-pushed state changes for every registered source arrive through this one local
        // service.
        services.add(
            StandardServices.UPDATE_SOURCE_STATE,
            new UpdateSourceStateService());

        final ServiceLocator serviceLocator = session.getServiceLocator();
        setService =
            serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_SET);
        deltaService =
            serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_DELTA);
        registrationService =
            serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_REGISTRATION);
        deregistrationService =
            serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_DEREGISTRATION);

        // An inner-class instance, so it reads setService and deltaService of this registration
        // when it sends.
        dispatcher = new SourceDispatcher();
    }

    @Override
    public void registerUpdateSource(String topicPath, TopicUpdateControl.UpdateSource source) {
        // Captured by the reply callback so the reply can be routed back into the same
        // conversation.
        final ConversationSet conversations = session.getConversations();

        // handler::onOpen receives the new conversation id; it stores the id for building updaters
        // and creates the Registration later given to the source.
        StateResponseHandler handler = new StateResponseHandler(topicPath, source);

        // Create a conversation that manages the running state of the update source
        final ConversationId cid =
            conversations.newConversation(
                handler::onOpen,
                handler);

        // Ask the server to register an update source
        registrationService
            .sendCommand(
                new UpdateSourceRegistrationRequest(cid, topicPath),
                new ReferenceCallback<UpdateSourceState>() {
                    @Override
                    public void onResponse(UpdateSourceState response) {
                        // The reply is treated as a change from INIT, matching the handler's
                        // starting state, so it passes the consistency check and triggers
                        // onRegistered. For example, a reply with an active state gives INIT to
                        // that state: onRegistered is called, then onActive.
                        conversations.respondIfPresent(cid, new StateChange(UpdateSourceState.INIT, response));
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // A failed registration discards the conversation with the failure as its
                        // reason.
                        conversations.discard(cid, reason);
                    }
                });
    }

    /**
     * A dispatch class that can be shared between all instances of
     * {@link UpdateSourceUpdater}.
     */
    private class SourceDispatcher
        implements UpdateSourceUpdaterImpl.Dispatcher {

        /**
         * Holds no state of its own; all it uses is the enclosing registration's service
         * references.
         */
        SourceDispatcher() {
        }

        /**
         * The caller's context object is passed back unchanged. An UpdateResult that reports an
         * error calls onError with that error, any other result calls onSuccess, and a failure to
         * send calls onError with the exception converted to an error reason.
         */
        @Override
        public <C> void set(
                ConversationId cid,
                String topicPath,
                IBytes value,
                C context,
                TopicUpdateControl.Updater.UpdateContextCallback<C> callback) {

            setService
                .sendCommand(
                    new UpdateSourceSetRequest(cid, topicPath, value),
                    new ReferenceCallback<UpdateResult>() {
                        @Override
                        public void onResponse(UpdateResult response) {
                            if (response.isError()) {
                                callback.onError(context, response.getError());
                            }
                            else {
                                callback.onSuccess(context);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            callback
                                .onError(
                                    context,
                                    ErrorReasonException.localExceptionToErrorReason(reason));
                        }
                    });
        }

        /**
         * Same result handling as set, but the request goes to the delta service and carries delta
         * bytes.
         */
        @Override
        public <C> void deltaUpdate(
                ConversationId cid,
                String topicPath,
                IBytes updateData,
                C context,
                TopicUpdateControl.Updater.UpdateContextCallback<C> callback) {

            deltaService
                .sendCommand(
                    new UpdateSourceDeltaRequest(cid, topicPath, updateData),
                    new ReferenceCallback<UpdateResult>() {
                        @Override
                        public void onResponse(UpdateResult response) {
                            if (response.isError()) {
                                callback.onError(context, response.getError());
                            }
                            else {
                                callback.onSuccess(context);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            callback
                                .onError(
                                    context,
                                    ErrorReasonException.localExceptionToErrorReason(reason));
                        }
                    });
        }

    }

    /**
     * A service to handle update source state requests from a server. Finds
     * the conversation and notifies it.
     */
    private class UpdateSourceStateService
        extends AbstractCommandService<UpdateSourceStateRequest, Void, InternalSession> {

        /**
         * Acknowledges before building the change and looking up the conversation, so the server
         * gets its reply even if the lookup throws.
         */
        @Override
        public void safeOnRequest(
                InternalSession sender,
                UpdateSourceStateRequest request,
                CommandService.ServiceCallback<Void> callback)
            throws NoSuchConversationException {

            // Acknowledge the request
            callback.respond(null);

            // The server states both ends of the transition, so the handler can detect when its
            // own view has drifted.
            final StateChange action =
                new StateChange(request.getOldState(), request.getNewState());

            session
                .getConversations()
                .respondIfPresent(request.getConversationId(), action);
        }
    }

    /**
     * Immutable pair naming the state a transition starts from and the state it moves to.
     */
    private static final class StateChange {
        private final UpdateSourceState oldState;
        private final UpdateSourceState newState;

        StateChange(
            UpdateSourceState oldState,
            UpdateSourceState newState) {

            this.oldState = oldState;
            this.newState = newState;
        }

        public UpdateSourceState getOldState() {

            return oldState;
        }

        public UpdateSourceState getNewState() {

            return newState;
        }
    }

    /**
     * Handler for {@link StateChange}s.
     */
    @NotThreadSafe
    private class StateResponseHandler
        extends AbstractResponseHandler<StateChange> {

        private final TopicUpdateControl.UpdateSource source;

        private final String topicPath;
        /**
         * Starts as Cancellable.NONE so cancel can be called on every change before any updater
         * exists.
         */
        private Cancellable currentUpdater = Cancellable.NONE;
        /**
         * Starts at INIT to match the INIT-based change built from the registration reply.
         */
        private UpdateSourceState currentState = UpdateSourceState.INIT;
        /**
         * Set in onOpen and passed to each new updater so its set and delta requests name this
         * conversation.
         */
        private ConversationId conversationid;
        /**
         * Built in onOpen and handed to the source in onRegistered; closing it starts
         * deregistration.
         */
        private Registration registration;

        StateResponseHandler(
            String topicPath,
            TopicUpdateControl.UpdateSource source) {

            super(StateChange.class);
            this.topicPath = topicPath;
            this.source = source;
        }

        /**
         * Sets up the conversation id and the Registration that the source later uses to close
         * itself.
         */
        void onOpen(ConversationId cid) {
            this.conversationid = cid;

            // Completed once deregistration finishes; while it is done, further close calls send
            // nothing.
            final CompletableFuture<?> result =
                new WaitProtectedCompletableFuture<>();

            // When deregistration succeeds, a change from currentState to CLOSED is pushed into
            // the conversation so the handler runs onClose, and the future completes normally.
            // When it fails, the conversation is discarded and the future completes with the
            // error.
            registration = () -> {
                if (!result.isDone()) {
                    deregistrationService
                        .sendCommand(new UpdateSourceDeregistrationRequest(cid))
                        .whenComplete((ignored, e) -> {
                            final ConversationSet conversations =
                                session.getConversations();

                            if (e == null) {
                                // Reads currentState when the reply arrives, so the pushed change
                                // starts from the handler's state and passes the consistency
                                // check.
                                conversations
                                    .respondIfPresent(
                                        cid,
                                        new StateChange(
                                            currentState,
                                            UpdateSourceState.CLOSED));
                                result.complete(null);
                            }
                            else {
                                conversations.discard(cid, e);
                                result.completeExceptionally(e);
                            }
                        });
                }

                // The identity mapping gives each caller a dependent future of the declared return
                // type, not the internal future itself.
                return result.thenApply(Functions.identity());
            };
        }

        /**
         * Used with exceptionally, so a failed deregistration is only logged at debug level and
         * the resulting future completes with null.
         */
        private Void handleDeregistrationFailure(Throwable e) {
            LOG.debug("Failed to deregister {} with the server", source, e);
            return null;
        }

        /**
         * Returns true only after a change into CLOSED; the mismatch, registration-failure and
         * normal active or standby paths all return false.
         */
        @Override
        protected boolean onTypedResponse(
                ConversationId cid,
                StateChange change) {

            final UpdateSourceState oldState = change.getOldState();

            // For example, if the handler holds INIT but the change claims to start from CLOSED,
            // the conversation is discarded with an IllegalStateException and the source hears
            // nothing more from this change.
            if (currentState != oldState) {
                session.getConversations().discard(
                    cid,
                    new IllegalStateException(
                        "Inconsistent server/client view of Update Source state. Current state: " + currentState
                        + ", expected: " + oldState));
                return false;
            }

            // onRegistered is called only on the first accepted change, the one leaving INIT, and
            // before the new state is handled.
            if (currentState == UpdateSourceState.INIT) {
               try {
                    source.onRegistered(topicPath, registration);
                }
                catch (Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);

                    // Tidy up conversation
                    session.getConversations().discard(cid, new RegisteredHandlerException(e));

                    // The conversation is already discarded, so a failed deregistration is only
                    // logged.
                    deregistrationService
                            .sendCommand(new UpdateSourceDeregistrationRequest(cid))
                            .exceptionally(UpdateSourceRegistrationImpl.StateResponseHandler.this::handleDeregistrationFailure);

                    return false;
                }
            }

            final UpdateSourceState newState = change.getNewState();

            // The state is recorded before the source is called, so a change that arrives while a
            // source callback is running is checked against the new state.
            currentState = newState;
            // The previous updater is cancelled on every accepted change, even from one active
            // state to another; a fresh updater is created below when the new state is active.
            currentUpdater.cancel();
            currentUpdater = Cancellable.NONE;

            // Close does not deregister, since the change to CLOSED comes from the server's view
            // or from a completed deregistration; an exception from onClose is only logged.
            if (newState == UpdateSourceState.CLOSED) {
                try {
                    source.onClose(topicPath);
                }
                catch (Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
                }

                return true;
            }

            try {
                // The updater is stored in currentUpdater before onActive runs, so a later change
                // or discard cancels it even if onActive throws.
                if (newState.isActive()) {
                    final CancellableUpdater updater =
                        new UpdateSourceUpdaterImpl(
                            conversationid,
                            dispatcher,
                            dataTypes,
                            topicSelectorParser);

                    currentUpdater = updater;
                    source.onActive(topicPath, updater);
                }
                else {
                    // Any state that is neither CLOSED nor active puts the source on standby.
                    source.onStandby(topicPath);
                }
            }
            catch (Exception e) {
                // An exception from onActive or onStandby ends the registration: the conversation
                // is discarded and a deregistration request is sent.
                LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);

                // Tidy up conversation
                session.getConversations().discard(cid, new RegisteredHandlerException(e));

                deregistrationService
                        .sendCommand(new UpdateSourceDeregistrationRequest(cid))
                        .exceptionally(UpdateSourceRegistrationImpl.StateResponseHandler.this::handleDeregistrationFailure);
            }

            return false;
        }

        /**
         * Cancels the current updater so the source can no longer send through it, then reports
         * the discard reason as an error reason. An exception from onError is only logged.
         */
        @Override
        public void onDiscard(ConversationId cid, Throwable reason) {
            currentUpdater.cancel();

            try {
                source.onError(topicPath, ErrorReasonException.localExceptionToErrorReason(reason));
            }
            catch (Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
            }
        }
    }
}
