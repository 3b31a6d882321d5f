/*
 * Lets a client handle requests for topics that do not exist under a given path expression. The
 * constructor installs a service for missing topic requests, and register records a topic control
 * handler for the expression, wrapped in an adapter. When a request arrives, the service passes it
 * to the handler's conversation together with its reply callback. The adapter wraps both in a
 * notification whose proceed and cancel methods send the reply. This code sends no answer until
 * the client handler chooses one.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.utils.tuple.Pair;

import net.jcip.annotations.Immutable;

/**
 * Service that can register a topic control handler to receive missing topic
 * requests
 *
 */

@Immutable
public final class MissingTopicHandlerRegistrationImpl
    extends AbstractRegistration
    implements MissingTopicHandlerRegistration {

    /**
     * Constructor
     * @param internalSession a session to which the handler is attached
     * @param topicControlServices a service registry
     */

    public MissingTopicHandlerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry topicControlServices) {

        super(internalSession);

        // With ServiceRegistryImpl, constructing a second instance on the same registry throws
        // IllegalStateException because the MISSING_TOPIC definition is already present.
        topicControlServices.add(
            StandardServices.MISSING_TOPIC,
            new MissingTopicsService());
    }

    @Override
    public void register(
        String topicPathExpr,
        TopicControl.MissingTopicHandler handler) {

        // The handler is registered under the DEFAULT control group for the supplied path
        // expression; the adapter keeps the expression so activation and close callbacks report it
        // back.
        registerTopicControlHandler(
            new TopicControlRegistrationParameters(
                StandardServices.MISSING_TOPIC,
                ControlGroup.DEFAULT,
                topicPathExpr),
            new MissingTopicHandlerAdapter(
                topicPathExpr,
                handler,
                getInternalSession()));
    }

    /**
     * An adapter between the {@link MissingTopicRequest}
     * type and {@link TopicControl.MissingTopicHandler}
     */
    private static final class MissingTopicHandlerAdapter implements
        HandlerAdapter<Pair<MissingTopicRequest, CommandService.ServiceCallback<Boolean>>> {

        /**
         * The topic path owned by this handler
         */
        private final String topicPath;

        /**
         * The client handler
         */
        private final TopicControl.MissingTopicHandler handler;

        /**
         * The internal session with which the handler is associated
         */
        private final InternalSession internalSession;

        private MissingTopicHandlerAdapter(
            String topicPath,
            TopicControl.MissingTopicHandler handler,
            InternalSession internalSession) {

            this.topicPath = topicPath;
            this.handler = handler;
            this.internalSession = internalSession;
        }

        @Override
        public void activateHandler(InternalRegistration registration) {
            // Passes the stored path expression, not a concrete topic path, along with the
            // registration.
            this.handler.onActive(topicPath, registration);
        }

        @Override
        public void respondToHandler(
            final Pair<MissingTopicRequest, CommandService.ServiceCallback<Boolean>> response) {

            // The pair comes from MissingTopicsService: the first element is the request and the
            // second is the callback that answers the server.
            final MissingTopicRequest request = response.getFirst();
            final CommandService.ServiceCallback<Boolean> serviceCallback = response.getSecond();
            // The notification reads the session id and selector straight from the request each
            // time they are asked for.
            final TopicControl.MissingTopicNotification notification =
                new TopicControl.MissingTopicNotification() {

                @Override
                public SessionId getSessionId() {
                    return request.getSessionId();
                }

                @Override
                public TopicSelector getTopicSelector() {
                    return request.getTopicSelector();
                }

                // The request carries a selector rather than a single path,
                // so the selector's path prefix is returned.
                @Override
                public String getTopicPath() {
                    return request.getTopicSelector().getPathPrefix();
                }

                @Override
                public void proceed()
                    throws SessionClosedException {

                    // proceed replies true and cancel replies false through the same callback, so
                    // the handler decides the outcome by which one it calls.
                    serviceCallback.respond(true);
                }

                @Override
                public void cancel()
                    throws SessionClosedException {

                    serviceCallback.respond(false);
                }
            };

            // Nothing answers the callback here; if the handler calls neither proceed nor cancel,
            // this code sends no reply for the request.
            handler.onMissingTopic(notification);
        }

        @Override
        public void reportErrorToHandler(Throwable reason) {
            // An error is first reported to the session's error handler and then treated as
            // closure, so the client handler itself only receives onClose.
            internalSession
                .getErrorHandler()
                .notifyError(new SessionErrorImpl(reason.toString(), reason));
            handler.onClose(topicPath);
        }

        @Override
        public void closeHandler() {
            handler.onClose(topicPath);
        }

        @Override
        public String toString() {
            return handler.toString();
        }
    }

    /**
     * Service that passes missing topic requests with their callbacks to the
     * registered handler's conversation.
     */
    private static final class MissingTopicsService
        implements CommandService<MissingTopicRequest, Boolean, InternalSession> {

        @Override
        public void onRequest(
            InternalSession internalSession,
            MissingTopicRequest request,
            ServiceCallback<Boolean> callback) {

            // The callback is not answered here; it travels in the pair so that the client handler
            // can answer with true or false.
            internalSession.getConversations().respond(
                request.getContext(),
                Pair.<MissingTopicRequest, ServiceCallback<Boolean>> of(request, callback));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
