/*
 * Registers message handlers for topic paths and delivers the messages the server sends for them.
 * The constructor installs TopicMessageReceiverService under the SEND_RECEIVER service, and that
 * service forwards each incoming request to the conversation named in its context.
 * registerMessageReceiver creates the conversation with an adapter that unpacks each request into
 * the handler's onMessage call. It then sends a topic control registration carrying the
 * conversation id and the path.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * The implementation of the {@link MessageReceiverRegistration}.
 *
 */
public class MessageReceiverRegistrationImpl extends AbstractRegistration implements
        MessageReceiverRegistration {

    /**
     * Constructor.
     *
     * @param session
     *            internal session
     * @param services
     *            mutable service registry
     */
    public MessageReceiverRegistrationImpl(InternalSession session, MutableServiceRegistry services) {
        super(session);

        // Create and register an instance of the TopicMessageReceiverService.
        services.add(StandardServices.SEND_RECEIVER, new TopicMessageReceiverService());
    }

    @Override
    public void registerMessageReceiver(final String topicPath, final MessagingControl.MessageHandler receiver) {
        final ConversationId cid =
                getInternalSession().getConversations().newConversation(
                        new AbstractResponseHandler<ClientSendRequest>(ClientSendRequest.class) {
                            @Override
                            protected boolean onTypedResponse(ConversationId cid, ClientSendRequest req) {
                                // Of the send options, only the headers reach the handler, wrapped
                                // in a new ReceiveContextImpl for each message.
                                final SendOptions options = req.getSendOptions();
                                receiver.onMessage(
                                        req.getSession(),
                                        req.getTopicPath(),
                                        req.getContent(),
                                        new ReceiveContextImpl(options.getHeaders()));
                                return false;
                            }

                            @Override
                            public void onDiscard(ConversationId cid) {
                                // The path passed here is the one given at registration, because a
                                // discard carries no request. Failed registration and any
                                // deregistration reply both discard the conversation, so onClose
                                // fires in either case.
                                receiver.onClose(topicPath);
                            }
                        });
        // On success the receiver gets onActive with this path and a RegisteredHandler whose close
        // sends deregistration.
        registerTopicControlHandler(StandardServices.SEND_RECEIVER, cid, topicPath, receiver);
    }

    /**
     * The service implementation.
     *
     * <P>
     *
     * This registers the conversation manager to receive responses from the
     * service.
     *
     */
    private static final class TopicMessageReceiverService
            implements CommandService<ClientSendRequest, Void, InternalSession> {

        TopicMessageReceiverService() {
        }

        @Override
        public void onRequest(InternalSession session, ClientSendRequest request,
                ServiceCallback<Void> callback) {
            // Unlike the authentication and missing-topic services, the callback is not passed to
            // the conversation. The empty reply goes to the server as soon as the request has been
            // handed on, without waiting for the handler.
            session.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
