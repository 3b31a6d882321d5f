/*
 * Registers a handler for a topic path under the MISSING_TOPIC service and relays each
 * MissingTopicRequest for that registration to it as a notification. MissingTopicsService forwards
 * both the request and its reply callback to the conversation named in the request's context.
 * register creates that conversation with an adapter that builds the notification and calls the
 * handler. It then calls registerTopicControlHandler with the conversation id and the path. The
 * server's reply is withheld until the handler calls proceed on the notification.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the {@link MissingTopicHandlerRegistration}.
 *
 */
@ThreadSafe
public final class MissingTopicHandlerRegistrationImpl extends AbstractRegistration implements MissingTopicHandlerRegistration {

    /**
     * Conversation enabled service for missing topic messages.
     */
    private static final class MissingTopicsService implements
            CommandService<MissingTopicRequest, Void, InternalSession> {

        MissingTopicsService() {
        }

        @Override
        public void onRequest(final InternalSession internalSession, final MissingTopicRequest request,
                final ServiceCallback<Void> callback) {

            // The callback travels with the request, so the reply is not sent here but waits until
            // the handler calls proceed.
            internalSession.getConversations().respond(request.getContext(), request, callback);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Constructor.
     * @param internalSession of the client
     * @param serviceRegistry {@link MutableServiceRegistry}
     */
    public MissingTopicHandlerRegistrationImpl(
            final InternalSession internalSession,
            final MutableServiceRegistry serviceRegistry) {
        super(internalSession);

        serviceRegistry.add(StandardServices.MISSING_TOPIC, new MissingTopicsService());
    }

    @Override
    public void register(final String topicPath, final TopicControl.MissingTopicHandler handler) {
        final ResponseHandler serviceToAPIHandlerAdapter =
                new AbstractTwoResponseHandler<MissingTopicRequest, CommandService.ServiceCallback<Void>>(
                        MissingTopicRequest.class,
                        CommandService.ServiceCallback.class) {

                    @Override
                    protected boolean onTypedResponse(
                            final ConversationId id,
                            final MissingTopicRequest request,
                            final CommandService.ServiceCallback<Void> serviceCallback) {

                        // The notification reads the session id and topic path from the request on
                        // every call. proceed is the only place that sends the reply, so a handler
                        // that never calls it leaves the request unanswered.
                        final TopicControl.MissingTopicNotification notification = new TopicControl.MissingTopicNotification() {
                            @Override
                            public SessionId getSessionId() {
                                return request.getSessionId();
                            }

                            @Override
                            public String getTopicPath() {
                                return request.getTopicPath();
                            }

                            @Override
                            public void proceed() throws SessionClosedException {
                                serviceCallback.respond(null);
                            }

                        };

                        // onTypedResponse does not wait for proceed; the handler may call it
                        // during onMissingTopic or at any later time.
                        handler.onMissingTopic(notification);
                        return false;
                    }

                    @Override
                    public void onDiscard(final ConversationId id) {
                        // The handler is told the path given at registration. The conversation is
                        // discarded after a failed registration or after any deregistration reply,
                        // so this fires in both cases.
                        handler.onClose(topicPath);
                    }
                };

        // The conversation is created first because its id goes into the registration request and
        // identifies the target of later missing-topic requests.
        final ConversationId cid = getInternalSession().getConversations().newConversation(serviceToAPIHandlerAdapter);

        // On success the handler gets onActive with the path and a RegisteredHandler whose close
        // deregisters using the same path and service.
        registerTopicControlHandler(StandardServices.MISSING_TOPIC, cid, topicPath, handler);
    }

}
