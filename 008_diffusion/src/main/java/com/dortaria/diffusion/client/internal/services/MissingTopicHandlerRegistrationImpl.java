/*
 * Lets a client register a stream that hears about missing topics for a path, and installs the
 * service that turns each incoming missing-topic request into a notification. The constructor adds
 * a MissingTopicsService to the shared registry under CommonServices.MISSING_TOPIC, so the service
 * is in place before any register call. register sends topic-control registration parameters for
 * the path together with an adapter wrapping the stream. When the server sends a
 * MissingTopicRequest, the service parses its selector, builds a MissingTopicNotificationImpl and
 * responds to the conversation named in the request context; the adapter passes any notification
 * it receives to the stream's onMissingTopic.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * The {@link MissingTopicHandlerRegistration} implementation.
 *
 */
@Immutable
public final class MissingTopicHandlerRegistrationImpl extends AbstractRegistration
        implements MissingTopicHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the {@link InternalSession}
     * @param serviceRegistry the {@link MutableServiceRegistry}
     * @param topicSelectorParser the {@link TopicSelectorParser}
     */
    public MissingTopicHandlerRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry,
            TopicSelectorParser topicSelectorParser) {

        super(internalSession);
        // One service instance serves every registration made through this object; its only state
        // is the parser, so it holds nothing per registration.
        serviceRegistry.add(
                CommonServices.MISSING_TOPIC,
                new MissingTopicsService(topicSelectorParser));
    }

    /**
     * Does not call any stream itself; it delivers each notification through the session's
     * conversations, keyed by the request context.
     */
    private static final class MissingTopicsService extends
            AbstractService<MissingTopicRequest, Boolean, InternalSession> {

        private final TopicSelectorParser topicSelectorParser;

        MissingTopicsService(TopicSelectorParser topicSelectorParser) {
            this.topicSelectorParser = topicSelectorParser;
        }

        @Override
        public CompletionStage<Boolean> safeOnRequest(
                InternalSession internalSession,
                MissingTopicRequest request) throws NoSuchConversationException {

            // Parsing happens first, so if parse throws, no notification reaches any conversation.
            TopicSelector topicSelector =
                    topicSelectorParser.parse(request.getSelector());

            ConversationSet conversations =
                    internalSession.getConversations();

            // If no conversation matches the context, NoSuchConversationException propagates out
            // of this method instead of the true result.
            conversations.respond(
                    request.getContext(),
                    new MissingTopicNotificationImpl(
                            topicSelector,
                            request.getSessionProperties(),
                            request.getServers()));

            // The result is true as soon as the notification has been handed to the conversation;
            // it does not wait for the stream to act on it.
            return CompletableFuture.completedFuture(true);
        }
    }

    @Override
    public CompletableFuture<Registration> register(
            String topicPath,
            TopicControl.MissingTopicNotificationStream stream) {

        // register never completes this future itself; it is passed to the adapter as its
        // registration future and returned to the caller unchanged.
        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        // The topic path travels in the registration parameters alongside the service definition
        // and ControlGroup.DEFAULT, which every registration from this class uses.
        registerTopicControlHandler(
                new TopicControlRegistrationParameters(
                        CommonServices.MISSING_TOPIC,
                        ControlGroup.DEFAULT,
                        topicPath),
                new MissingTopicNotificationStreamAdapter(result, stream));

        return result;
    }

    /**
     * Bridges conversation callbacks to the user's stream: notifications go to onMissingTopic,
     * errors after registration go to onError, and closing goes to onClose.
     */
    private static final class MissingTopicNotificationStreamAdapter
            extends AbstractRegistration.AbstractHandlerAdapter<TopicControl.MissingTopicNotification> {

        private final TopicControl.MissingTopicNotificationStream stream;

        MissingTopicNotificationStreamAdapter(
                WaitProtectedCompletableFuture<Registration> registrationFuture,
                TopicControl.MissingTopicNotificationStream stream) {

            super(registrationFuture);
            this.stream = stream;
        }

        @Override
        public void respondToHandler(TopicControl.MissingTopicNotification response) {
            stream.onMissingTopic(response);
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            // The Throwable is converted to an ErrorReason first, because onError here is given a
            // reason rather than the exception.
            stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public void closeHandler() {
            stream.onClose();
        }

        @Override
        public String toString() {
            // Delegates to the stream, so the adapter describes itself as the stream it wraps.
            return stream.toString();
        }
    }

    /**
     * Holds the parsed selector, the request's session properties and the server names exactly as
     * received: the map and list are stored and returned without copying, so any later change to
     * them shows through the getters.
     */
    static final class MissingTopicNotificationImpl
            implements TopicControl.MissingTopicNotification {

        private final TopicSelector topicSelector;
        private final Map<String, String> sessionProperties;
        private final List<String> serverNames;

        MissingTopicNotificationImpl(
                TopicSelector topicSelector,
                Map<String, String> sessionProperties,
                List<String> serverNames) {
            this.topicSelector = topicSelector;
            this.sessionProperties = sessionProperties;
            this.serverNames = serverNames;
        }

        @Override
        public Map<String, String> getSessionProperties() {
            return sessionProperties;
        }

        @Override
        public TopicSelector getTopicSelector() {
            return topicSelector;
        }

        @Override
        public List<String> getServerNames() {
            return serverNames;
        }

        @Override
        public int hashCode() {
            // hashCode and equals use the same three fields, so equal notifications always hash
            // alike.
            return Objects.hash(topicSelector, sessionProperties, serverNames);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The class is final, so this instanceof test admits only other instances of this
            // class.
            if (!(obj instanceof MissingTopicNotificationImpl)) {
                return false;
            }
            MissingTopicNotificationImpl other = (MissingTopicNotificationImpl) obj;

            return topicSelector.equals(other.topicSelector) && sessionProperties.equals(other.sessionProperties) &&
                    serverNames.equals(other.serverNames);
        }

        @Override
        public String toString() {
            return "MissingTopicNotification [Topic Selector=" + topicSelector + ", Session Properties=" +
                    sessionProperties + ", Server Names=" + serverNames + "]";
        }
    }
}
