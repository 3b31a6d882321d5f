/*
 * Connects state-provider requests from the server to application StateProvider handlers. The
 * constructor adds a StateProviderService to the service registry. Each incoming request is
 * wrapped in a RequestImpl carrying the service callback and handed to the session's conversations
 * under the command's context, which leads it to a handler registered through register. register
 * asks the base class for a topic control handler on one path in the default control group, and
 * its adapter forwards activation, requests and closing to the provider. The provider answers by
 * calling reply once, which sends the content through the callback.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;

import net.jcip.annotations.ThreadSafe;

/**
 * The internal implementation of {@link StateProviderRegistration}.
 */
@ThreadSafe
public final class StateProviderRegistrationImpl
        extends AbstractRegistration
        implements StateProviderRegistration {

    /**
     * Constructor.
     *
     * @param session the session to use.
     * @param serviceRegistry the command service registry.
     */
    public StateProviderRegistrationImpl(InternalSession session, MutableServiceRegistry serviceRegistry) {
        super(session);
        // One service instance serves every path registered through this object; a request is
        // routed by its conversation context rather than by its topic path.
        serviceRegistry.add(StandardServices.STATE_PROVIDER, new StateProviderService());
    }

    /**
     * Service for state provider requests.
     */
    private static final class StateProviderService
            implements CommandService<StateProviderRequest, Content, InternalSession> {

        @Override
        public void onRequest(
                InternalSession session,
                StateProviderRequest command,
                CommandService.ServiceCallback<Content> callback) {

            TopicControl.StateProvider.Request
                    request = new RequestImpl(command.getSessionID(), command.getTopicPath(), callback);
            // Nothing is answered here: the callback travels inside RequestImpl, so the response
            // goes out only when the provider calls reply on the request.
            session.getConversations().respond(command.getContext(), request);
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }

    @Override
    public void register(final String topicPath, final TopicControl.StateProvider stateProvider) {
        registerTopicControlHandler(
                new TopicControlRegistrationParameters(
                        StandardServices.STATE_PROVIDER,
                        ControlGroup.DEFAULT,
                        topicPath
                ),
                new AbstractRegistration.HandlerAdapter<TopicControl.StateProvider.Request>() {

                    @Override
                    public void activateHandler(RegisteredHandler registration) {
                        stateProvider.onActive(topicPath, registration);
                    }

                    @Override
                    public boolean respondToHandler(TopicControl.StateProvider.Request request) {
                        // The provider may reply later from any thread, because the request keeps
                        // the callback; this adapter always returns false.
                        stateProvider.onStateRequest(request);
                        return false;
                    }

                    @Override
                    public void closeHandler() {
                        // Called with the path captured at registration, so the provider can tell
                        // which of its registrations closed.
                        stateProvider.onClose(topicPath);
                    }
                }
        );
    }

    /**
     * Implementation of state provider request.
     */
    static class RequestImpl implements TopicControl.StateProvider.Request {
        /**
         * The service callback via which the state will be sent.
         */
        private final CommandService.ServiceCallback<Content> callback;
        /**
         * The session issuing the request.
         */
        private final SessionId sessionId;
        /**
         * The topic path of the request.
         */
        private final String topicPath;
        /**
         * Indicates whether the request has been replied to.
         */
        private volatile boolean over = false;

        /**
         * Constructor.
         *
         * @param sessionId the session requesting the state.
         * @param topicPath the topic path specified in the request.
         * @param callback the service callback to respond to.
         */
        public RequestImpl(SessionId sessionId, String topicPath, CommandService.ServiceCallback<Content> callback) {
            this.sessionId = sessionId;
            this.topicPath = topicPath;
            this.callback = callback;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTopicPath() {
            return topicPath;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void reply(Content content) {
            // The flag is set before the callback runs, so a reply whose callback throws still
            // counts as sent, and a later reply on the same request gets this
            // IllegalStateException.
            if (over) {
                throw new IllegalStateException("A reply has already been sent to this request");
            }
            over = true;

            try {
                callback.respond(content);
            }
            // reported to the caller as a closed session
            catch (IllegalStateException e) {
                // This catch covers only the callback: the IllegalStateException thrown above for
                // a second reply happens before the try and reaches the caller unchanged, while
                // one from the callback becomes SessionClosedException.
                throw new SessionClosedException();
            }
        }
    }
}
