/*
 * Lets a topic state provider answer the server's requests for a topic's initial state. The
 * service installed at construction wraps each request in a RequestImpl holding the service
 * callback. It then passes that RequestImpl to the conversation named by the request's context.
 * register creates that conversation around the provider and registers it for the topic path, so
 * the provider's reply on the RequestImpl goes straight back as the service's response.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * Registration of topic state providers.
 */
@ThreadSafe
public final class StateProviderRegistrationImpl
        extends AbstractRegistration implements StateProviderRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the session
     * @param serviceRegistry the service registry
     */
    public StateProviderRegistrationImpl(
            final InternalSession internalSession,
            final MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        serviceRegistry.add(
            StandardServices.STATE_PROVIDER,
            new StateProviderService());
    }

    /**
     * A service that handles initial topic state requests from the server
     * against a registered topic state provider.
     */
    private static final class StateProviderService
            implements CommandService<StateProviderRequest, Content, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession internalSession,
                final StateProviderRequest command,
                final ServiceCallback<Content> callback) {

            // The callback is not answered here. It travels to the provider inside the request, so
            // the response is sent whenever the provider calls reply.
            final TopicControl.StateProvider.Request request =
                    new RequestImpl(
                            command.getSessionID(),
                            command.getTopicPath(),
                            callback);

            internalSession.getConversations()
                .respond(command.getContext(), request);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    @Override
    public void register(final String topicPath, final TopicControl.StateProvider stateProvider) {

        // The conversation must exist before registration so its id can be sent with the topic
        // path; requests arrive through it typed as StateProvider.Request.
        final ConversationId cid = getInternalSession()
                .getConversations()
                .newConversation(
                    new AbstractResponseHandler<TopicControl.StateProvider.Request>(
                            TopicControl.StateProvider.Request.class) {

                        @Override
                        protected boolean onTypedResponse(
                                final ConversationId cid,
                                final TopicControl.StateProvider.Request request) {

                            stateProvider.onStateRequest(request);
                            // Returning false leaves the conversation open for later state
                            // requests.
                            return false;
                        }

                        @Override
                        public void onDiscard(final ConversationId cid) {
                            // Tells the provider which topic path's registration ended when the
                            // conversation is discarded.
                            stateProvider.onClose(topicPath);
                        }
                    });

        registerTopicControlHandler(
            StandardServices.STATE_PROVIDER,
            cid,
            topicPath,
            stateProvider);
    }

    static class RequestImpl implements TopicControl.StateProvider.Request {

        private final CommandService.ServiceCallback<Content> callback;
        private final SessionId sessionId;
        private final String topicPath;

        /**
         * Set by the first reply; volatile so a reply made on one thread is seen by a later reply
         * attempt on another.
         */
        private volatile boolean over = false;

        public RequestImpl(
                final SessionId sessionId,
                final String topicPath,
                final CommandService.ServiceCallback<Content> callback) {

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
        public void reply(final Content content) {

            // Each request accepts one reply; a second call throws IllegalStateException before
            // touching the callback.
            if (over) {
                throw new IllegalStateException(
                        "A reply has already been sent to this request");
            }
            // Marked before responding, so even a reply whose send fails counts as the one reply.
            over = true;
            try {
                callback.respond(content);
            }
            catch (final IllegalStateException e) {
                // An IllegalStateException from the callback reaches the provider as
                // SessionClosedException instead.
                throw new SessionClosedException();
            }
        }
    }
}
