/*
 * Connects topic-path state providers to the session's command service machinery. Construction
 * registers a StateProviderService for STATE_PROVIDER requests. Each incoming request becomes a
 * RequestImpl carrying the requester's session id, topic path and the service's reply callback,
 * and is handed to the session's conversations under the command's context. register adds a topic
 * control handler for a path, whose adapter relays activation, requests, errors and closing to the
 * given StateProvider. A RequestImpl accepts one reply, which goes back through the service
 * callback.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link StateProviderRegistration}.
 */
@ThreadSafe
public final class StateProviderRegistrationImpl extends AbstractRegistration implements StateProviderRegistration {

    /**
     * Construct.
     *
     * @param internalSession the {@link InternalSession}
     * @param serviceRegistry the {@link MutableServiceRegistry}
     */
    public StateProviderRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry) {

        // One service is added per registration object, in the constructor; it keeps no state of
        // its own and serves the STATE_PROVIDER requests the registry routes to it.
        super(internalSession);
        serviceRegistry.add(
                StandardServices.STATE_PROVIDER,
                new StateProviderService());
    }

    private static final class StateProviderService implements
            CommandService<StateProviderRequest, Content, InternalSession> {

        @Override
        public void onRequest(
                InternalSession internalSession,
                StateProviderRequest command, CommandService.ServiceCallback<Content> callback) {

            // The reply callback travels inside the request, so the provider answers by calling
            // reply rather than through a return value.
            TopicControl.StateProvider.Request request =
                    new RequestImpl(command.getSessionID(), command
                            .getTopicPath(), callback);

            // The command's context selects where the request is delivered; nothing replies here,
            // so the response waits until the provider calls reply.
            internalSession.getConversations().respond(command.getContext(), request);
        }

        @Override
        public String toString() {
            // Gives the bare class name, StateProviderService.
            return getClass().getSimpleName();
        }
    }

    @Override
    public void register(final String topicPath, final TopicControl.StateProvider stateProvider) {
        // Registration uses the DEFAULT control group and the path exactly as given, and the
        // adapter methods map handler life-cycle events onto the provider's callbacks.
        registerTopicControlHandler(
                new TopicControlRegistrationParameters(
                        StandardServices.STATE_PROVIDER,
                        ControlGroup.DEFAULT,
                        topicPath),
                new HandlerAdapter<TopicControl.StateProvider.Request>() {
                    @Override
                    public void activateHandler(
                            InternalRegistration registration) {
                        stateProvider.onActive(topicPath, registration);
                    }

                    @Override
                    public boolean respondToHandler(TopicControl.StateProvider.Request request) {
                        // The provider receives the request and must reply itself; the adapter
                        // always returns false.
                        stateProvider.onStateRequest(request);
                        return false;
                    }

                    @Override
                    public void reportErrorToHandler(Throwable reason) {
                        // An error is first reported to the session's error handler and then
                        // closes the provider for this path, so the provider sees onClose both on
                        // error and on a normal close.
                        getInternalSession().getErrorHandler().notifyError(
                                new SessionErrorImpl(reason.toString(), reason));
                        stateProvider.onClose(topicPath);
                    }

                    @Override
                    public void closeHandler() {
                        stateProvider.onClose(topicPath);
                    }
                });
    }

    static class RequestImpl implements TopicControl.StateProvider.Request {
        private final CommandService.ServiceCallback<Content> callback;
        private final SessionId sessionId;
        private final String topicPath;
        /**
         * Set by the first reply; volatile so its write is visible to replies made on other
         * threads.
         */
        private volatile boolean over = false;

        RequestImpl(SessionId sessionId, String topicPath, CommandService.ServiceCallback<Content> callback) {
            this.sessionId = sessionId;
            this.topicPath = topicPath;
            this.callback = callback;
        }

        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        @Override
        public String getTopicPath() {
            return topicPath;
        }

        @Override
        public void reply(Content content) {
            if (over) {
                throw new IllegalStateException("A reply has already been sent to this request");
            }

            // The request is marked before responding, so even a reply whose callback fails counts
            // as the one reply.
            over = true;

            try {
                callback.respond(content);
            } catch (IllegalStateException e) {
                throw new SessionClosedException();
            }
        }
    }
}
