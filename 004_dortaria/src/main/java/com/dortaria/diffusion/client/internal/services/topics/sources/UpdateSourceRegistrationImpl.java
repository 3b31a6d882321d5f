/*
 * Registers a client-side update source for a topic path with the server and turns the server's
 * state reports into calls on the user's UpdateSource. registerUpdateSource opens a conversation
 * whose StateResponseHandler keeps the client's view of the state. The registration reply, later
 * server-pushed state requests received by UpdateSourceStateService, and a local close of the
 * Registration each reach that handler as a StateChange holding the old and new state. The handler
 * checks each old state against its own, calls onRegistered on the first change out of INIT, and
 * then calls onActive with a fresh updater, onStandby or onClose. Updaters send their update, set
 * and delta commands through the one shared SourceDispatcher.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.features.control.impl.TopicUpdateValueCache;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.RegisteredHandlerException;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.topics.selectors.TopicPathUtilities;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.UpdateSourceDeltaRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceSetRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceState;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateRequest;
import com.dortaria.diffusion.topics.update.UpdateSourceUpdateResponse;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceDeregistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceRegistrationRequest;
import com.dortaria.diffusion.topics.update.registration.UpdateSourceStateRequest;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the {@link UpdateSourceRegistration} interface using the
 * Command architecture.
 */
@Immutable
public final class UpdateSourceRegistrationImpl
        implements UpdateSourceRegistration {

    /**
     * Used only to report exceptions thrown by the user's UpdateSource and failed deregistrations.
     */
    private static final Logger LOG =
            I18nLogger.getLogger(UpdateSourceRegistrationImpl.class);

    private final InternalSession session;
    /**
     * One dispatcher is shared by every updater this instance creates, so they all send through
     * the same service references.
     */
    private final UpdateSourceUpdaterImpl.Dispatcher dispatcher;
    private final DataTypes dataTypes;
    private final TopicUpdateValueCache valueCache;
    private final TopicSelectorParser topicSelectorParser;

    /**
     * The five service references are obtained once in the constructor and reused for every
     * registration, deregistration and update command.
     */
    private final ServiceReference
        <UpdateSourceRegistrationRequest, UpdateSourceState>
    registrationService;

    private final ServiceReference<UpdateSourceDeregistrationRequest, Void>
    deregistrationService;

    private final ServiceReference<UpdateSourceUpdateRequest,
        UpdateSourceUpdateResponse> updateService;

    private final ServiceReference<UpdateSourceSetRequest,
        UpdateSourceUpdateResponse> setService;

    private final ServiceReference<UpdateSourceDeltaRequest,
        UpdateSourceUpdateResponse> deltaService;

    /**
     * Sole constructor.
     *
     * @param session           the session
     * @param serviceRegistry   the service registry
     * @param dataTypes         {@link com.dortaria.diffusion.datatype.DataType}s
     * @param valueCache        the {@link TopicUpdateValueCache}
     * @param topicSelectorParser the {@link TopicSelectorParser}
     */
    public UpdateSourceRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry serviceRegistry,
            DataTypes dataTypes,
            TopicUpdateValueCache valueCache,
            TopicSelectorParser topicSelectorParser) {

        this.session = session;
        this.dataTypes = dataTypes;
        this.valueCache = valueCache;
        this.topicSelectorParser = topicSelectorParser;

        // Adding the inbound state service in the constructor means it is in place before
        // registerUpdateSource can send any registration whose state the server may later change.
        serviceRegistry.add(
                StandardServices.UPDATE_SOURCE_STATE,
                new UpdateSourceStateService());

        ServiceLocator serviceLocator = session.getServiceLocator();

        updateService = serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_UPDATE);
        setService = serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_SET);
        deltaService = serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_DELTA);
        registrationService = serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_REGISTRATION);
        deregistrationService = serviceLocator.obtainService(
                StandardServices.UPDATE_SOURCE_DEREGISTRATION);

        // Created last, after the service references it sends through have been assigned.
        dispatcher = new SourceDispatcher();
    }

    @Override
    public void registerUpdateSource(
            String path, TopicUpdateControl.UpdateSource updateSource) {

        ConversationSet conversations = session.getConversations();

        // The conversation and its handler are created before the command is sent, because the
        // request must carry the conversation id that later state changes are routed by.
        final ConversationId cid = conversations.newConversation(
                new StateResponseHandler(path, updateSource));

        registrationService.sendCommand(
                new UpdateSourceRegistrationRequest(cid, path),
                new ReferenceCallback<UpdateSourceState>() {

                    @Override
                    public void onResponse(UpdateSourceState response) {
                        // The reply becomes the first change the handler sees; for example a reply
                        // of ACTIVE gives StateChange(INIT, ACTIVE), which matches the handler's
                        // INIT state, so onRegistered and then onActive are called.
                        conversations.respond(cid,
                                new StateChange(
                                        UpdateSourceState.INIT, response));
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // Discarding ends the conversation while the handler is still in INIT, so
                        // the handler reports the failure through onError rather than onClose.
                        conversations.discard(cid, reason);
                    }
                });
    }

    /**
     * Builds a selector from the canonicalised path, with a "?" prefix and a "//" suffix, and
     * removes the cached values it matches; used on activation and on close of the source.
     */
    private void clearCache(String path) {
        valueCache.remove(
                topicSelectorParser
                        .parse("?" + TopicPathUtilities.canonicalisePath(path) + "//"));
    }
    /**
     * Abstracts away the mechanism for sending commands from the
     * {@link UpdateSourceUpdaterImpl}.
     */
    private class SourceDispatcher
            implements UpdateSourceUpdaterImpl.Dispatcher {

        SourceDispatcher() {
        }

        /**
         * Sends the update under the registration's conversation id and maps the outcome onto the
         * caller's callback: an error response goes to onError with the server's reason, a normal
         * response to onSuccess, and a transport failure to onError with the throwable converted
         * to an error reason.
         */
        @Override
        public <C> void update(
                final ConversationId cid,
                final String topic,
                final Update update,
                final C context,
                final TopicUpdateControl.Updater.UpdateContextCallback<C> callback) {

            // Checked before sending, so a closed session fails at call time rather than through
            // the callback.
            session.checkNotClosed();

            updateService.sendCommand(
                    new UpdateSourceUpdateRequest(cid, topic, update),
                    new ReferenceCallback<UpdateSourceUpdateResponse>() {

                        @Override
                        public void onResponse(UpdateSourceUpdateResponse response) {
                            if (response.isError()) {
                                callback.onError(context, response.getError());
                            }
                            else {
                                callback.onSuccess(context);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            // Converting the throwable means callers see the same error-reason
                            // type for transport failures as for server-side errors.
                            callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                        }
                    });
        }

        /**
         * Same response handling as update, but sends the value as raw bytes in a set request.
         */
        @Override
        public <C> void set(
                final ConversationId cid,
                final String topic, byte[] value, final C context,
                final TopicUpdateControl.Updater.UpdateContextCallback<C> callback) {

            session.checkNotClosed();

            setService.sendCommand(
                    new UpdateSourceSetRequest(cid, topic, value),
                    new ReferenceCallback<UpdateSourceUpdateResponse>() {

                        @Override
                        public void onResponse(UpdateSourceUpdateResponse response) {
                            if (response.isError()) {
                                callback.onError(context, response.getError());
                            }
                            else {
                                callback.onSuccess(context);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                        }
                    });
        }

        /**
         * Same response handling as update; the delta id is sent with the delta bytes in the
         * request.
         */
        @Override
        public <C> void deltaUpdate(
                final ConversationId cid,
                final String topic,
                final int deltaId,
                byte[] delta,
                final C context,
                final TopicUpdateControl.Updater.UpdateContextCallback<C> callback) {

            session.checkNotClosed();

            deltaService.sendCommand(
                    new UpdateSourceDeltaRequest(cid, topic, deltaId, delta),
                    new ReferenceCallback<UpdateSourceUpdateResponse>() {

                        @Override
                        public void onResponse(UpdateSourceUpdateResponse response) {
                            if (response.isError()) {
                                callback.onError(context, response.getError());
                            }
                            else {
                                callback.onSuccess(context);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(reason));
                        }
                    });
        }
    }
    /**
     * Passes state notifications from the server to the conversation set
     * handling the registration request.
     */
    private class UpdateSourceStateService implements
    CommandService<UpdateSourceStateRequest, Void, InternalSession> {

        /**
         * Handles a state change pushed by the server: it acknowledges the request, then passes
         * the old and new state into the conversation named in the request.
         */
        @Override
        public void onRequest(final InternalSession sender,
                final UpdateSourceStateRequest request,
                CommandService.ServiceCallback<Void> callback) {

            // Responding first means the acknowledgement does not wait on the handler or user
            // callbacks, and is still sent if they throw.
            callback.respond(null);

            StateChange action = new StateChange(
                    request.getOldState(), request.getNewState());
            session.getConversations()
                    .respond(request.getConversationId(), action);
        }
    }

    /**
     * A handler that handles notifications from the conversation set
     * when responses are received to the update source registration request.
     */
    @NotThreadSafe
    private class StateResponseHandler
    extends AbstractResponseHandler<StateChange> {

        private final TopicUpdateControl.UpdateSource source;
        private final String topicPath;
        /**
         * The updater handed out for the current active period; NONE until the source first
         * becomes active. It is cancelled on every later state change or discard, so an updater
         * from an earlier period answers further calls with INVALID_UPDATER.
         */
        private Cancellable currentUpdater = Cancellable.NONE;
        /**
         * The client's view of the state, compared against the old state of every incoming change.
         */
        private UpdateSourceState currentState = UpdateSourceState.INIT;
        /**
         * Kept so each new updater sends under the registration's conversation id.
         */
        private ConversationId conversationid;
        /**
         * Passed to onRegistered; closing it asks the server to deregister this source.
         */
        private Registration registration;

        StateResponseHandler(
                String topicPath,
                TopicUpdateControl.UpdateSource source) {
            super(StateChange.class);
            this.topicPath = topicPath;
            this.source = source;
        }

        @Override
        public void onOpen(final ConversationId cid) {
            conversationid = cid;
            // On a successful deregistration the handler receives a change from its state at reply
            // time to CLOSED, so the normal close path runs; a failure discards the conversation
            // instead.
            this.registration = new Registration() {
                @Override
                public void close() {
                    deregistrationService.sendCommand(
                            new UpdateSourceDeregistrationRequest(cid),
                            new ReferenceCallback<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    session.getConversations()
                                        .respond(cid, new StateChange(
                                                currentState,
                                                UpdateSourceState.CLOSED));
                                }

                                @Override
                                public void onFailure(Throwable reason) {
                                    session.getConversations()
                                        .discard(cid, reason);
                                }});
                }
            };
        }

        /**
         * Applies one state change and calls the matching UpdateSource callback; returns true only
         * after a change to CLOSED and false in every other case, including when a callback
         * throws.
         */
        @Override
        protected boolean onTypedResponse(
                final ConversationId cid,
                StateChange change) {
            UpdateSourceState oldState = change.getOldState();
            UpdateSourceState newState = change.getNewState();

            // A change whose old state differs from the tracked state is rejected; for example,
            // tracked ACTIVE with an incoming STANDBY to ACTIVE change throws here and leaves the
            // state as it was.
            if (currentState != oldState) {
                throw new IllegalStateException(
                        "Inconsistent server/client view of Update Source" +
                                " state. Current state: " + currentState +
                                ", expected: " + oldState);
            }

            // Only the first change out of INIT calls onRegistered, before the callback for the
            // new state.
            if (currentState == UpdateSourceState.INIT) {
                try {
                    source.onRegistered(topicPath, registration);
                }
                catch (Exception e) {
                    // If onRegistered throws, the conversation is discarded with the wrapped
                    // exception and the server is asked to deregister; the outcome of that request
                    // is only logged at debug level.
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
                    session.getConversations()
                            .discard(cid,
                                    new RegisteredHandlerException(e));

                    deregistrationService.sendCommand(
                            new UpdateSourceDeregistrationRequest(cid),
                            new ReferenceCallback<Void>() {

                                @Override
                                public void onResponse(Void response) {
                                }

                                @Override
                                public void onFailure(Throwable reason) {
                                    LOG.debug(
                                            "Failed to deregister {} " +
                                                    "with the server",
                                            source);
                                }
                            });

                    // Don't change currentState; we never entered that state.
                    return false;
                }
            }
            // The state is recorded before callbacks run, so a callback that throws cannot leave
            // the handler out of step with the server.
            currentState = newState;
            // Cancels the updater from the previous state, so only the updater created by the
            // latest change to an active state can send.
            currentUpdater.cancel();
            currentUpdater = Cancellable.NONE;
            if (newState == UpdateSourceState.CLOSED) {
                try {
                    source.onClose(topicPath);
                }
                catch (Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
                }
                // Runs even if onClose threw, because that exception is caught and logged above.
                clearCache(topicPath);
                return true;
            }

            try {
                // An active state gets a new updater; the cache under the path is cleared first so
                // the updater starts with no cached values, and the updater is stored so the next
                // change cancels it.
                if (newState.isActive()) {
                    CancellableUpdater updater = new UpdateSourceUpdaterImpl(
                            conversationid, dispatcher, dataTypes, valueCache,
                            topicSelectorParser);
                    clearCache(topicPath);
                    currentUpdater = updater;
                    source.onActive(topicPath, updater);
                }
                else {
                    source.onStandby(topicPath);
                }
            }
            catch (Exception e) {
                // onActive or onStandby threw; the state has already moved to the new state, and
                // any updater just stored is cancelled when the discard reaches onDiscard.
                LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
                session.getConversations()
                        .discard(cid,
                                new RegisteredHandlerException(e));

                deregistrationService.sendCommand(
                        new UpdateSourceDeregistrationRequest(cid),
                        new ReferenceCallback<Void>() {

                            @Override
                            public void onResponse(Void response) {
                            }

                            @Override
                            public void onFailure(Throwable reason) {
                                LOG.debug(
                                        "Failed to deregister {} " +
                                                "with the server",
                                        source);
                            }
                        });
            }

            return false;
        }

        /**
         * Ends the source: the updater is cancelled, then onClose is called only if the source had
         * left INIT and the session closed; every other reason, such as a failed registration, a
         * throwing callback or a failed deregistration, goes to onError.
         */
        @Override
        public void onDiscard(final ConversationId cid, Throwable reason) {
            currentUpdater.cancel();
            try {
                if (currentState != UpdateSourceState.INIT
                        && reason instanceof SessionClosedException) {
                    source.onClose(topicPath);
                }
                else {
                    source.onError(topicPath, ErrorReasonUtilities.throwableToErrorReason(reason));
                }
            }
            catch (Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", source, e);
            }
        }
    }

    /**
     * The single message type carried by the registration conversation, pairing the state the
     * sender believes is current with the state to move to; it is built from the registration
     * reply, from server state requests and from a successful local close.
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
}
