/*
 * Lets a control session send messages to a given client session on a topic path, and register
 * handlers for messages arriving on a path. Every send overload funnels into the six-argument
 * form. That form validates the arguments, checks the session is open, wraps everything into one
 * ClientSendRequest and hands it to the send service obtained in the constructor. A response from
 * the service becomes onComplete and a failure becomes onDiscard on the caller's callback, with
 * the caller's context. Handler registration is delegated to the injected registration object.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.MessageReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.types.SendOptionsImpl;

/**
 * Implementation of {@link MessagingControl}.
 */
public class MessagingControlImpl extends AbstractFeature implements MessagingControl {

    /**
     * Stateless bridge that lets a plain SendCallback travel through the context-callback path:
     * the SendCallback itself is passed as the context, and this adapter calls its onComplete or
     * onDiscard when the request finishes.
     */
    private static final SendContextCallback<SendCallback> CALLBACK_ADAPTER = new ContextCallbackAdapter();

    /**
     * Options built from an empty builder, used by the overloads that take no SendOptions.
     */
    private static final SendOptions DEFAULT_OPTIONS = new SendOptionsImpl.Builder().build();

    /**
     * Parsed once per instance, so every ClientSendRequest built by this object carries the same
     * conversation id.
     */
    private final ConversationId sendCID = ConversationId.fromStringRepresentation("0");

    private final MessageReceiverRegistration messageReceiverRegistration;

    private final ServiceReference<ClientSendRequest, Void> sender;

    /**
     * Constructor.
     *
     * @param session The session
     * @param internalSession The internal session
     * @param messageReceiverRegistration The message receiver registration
     */
    public MessagingControlImpl(
            Session session,
            InternalSession internalSession,
            MessageReceiverRegistration messageReceiverRegistration) {
        super(session, internalSession);
        this.messageReceiverRegistration = messageReceiverRegistration;
        // Looked up once here; every send from this instance goes through this one service
        // reference.
        sender = internalSession.getServiceLocator().obtainService(StandardServices.SEND_RECEIVER);
    }

    @Override
    public void addMessageHandler(String topicPath, MessageHandler receiver)
            throws IllegalArgumentException, SessionClosedException {
        // Empty paths are refused here, while send refuses only null, so a send to an empty path
        // still reaches the service.
        if (topicPath == null || topicPath.isEmpty()) {
            throw new IllegalArgumentException("Null or empty topicPath");
        }

        if (receiver == null) {
            throw new IllegalArgumentException("Null message receiver");
        }

        // Arguments are checked before session state, so bad arguments raise
        // IllegalArgumentException even on a closed session.
        getInternalSession().checkNotClosed();

        messageReceiverRegistration.registerMessageReceiver(topicPath, receiver);
    }

    @Override
    public SendOptions.Builder sendOptionsBuilder() {
        return new SendOptionsImpl.Builder();
    }

    @Override
    public void send(
            SessionId sessionId,
            String topicPath,
            Content content,
            SendOptions options,
            SendCallback callback) throws IllegalArgumentException, SessionClosedException {

        // Example: send(id, path, content, opts, cb) becomes send(id, path, content, opts, cb,
        // CALLBACK_ADAPTER); on success the service reply leads to
        // CALLBACK_ADAPTER.onComplete(cb), which calls cb.onComplete().
        send(sessionId, topicPath, content, options, callback, CALLBACK_ADAPTER);
    }

    @Override
    public void send(
            SessionId sessionId,
            String topicPath,
            Content content,
            SendCallback callback) throws IllegalArgumentException, SessionClosedException {

        send(sessionId, topicPath, content, DEFAULT_OPTIONS, callback);
    }

    @Override
    public <C> void send(
            SessionId sessionId,
            String topicPath,
            Content content,
            C context,
            SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        send(sessionId, topicPath, content, DEFAULT_OPTIONS, context, callback);
    }

    @Override
    public <C> void send(
            SessionId sessionId,
            String topicPath,
            Content content,
            SendOptions options,
            final C context,
            final SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        if (topicPath == null) {
            throw new IllegalArgumentException("topicPath is null");
        }

        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }

        if (options == null) {
            throw new IllegalArgumentException("options is null");
        }

        // Comes after the null checks; nothing is built or sent if either the checks or this call
        // throw.
        getInternalSession().checkNotClosed();

        final ClientSendRequest request = new ClientSendRequest(
                sessionId,
                topicPath,
                content,
                options,
                sendCID);

        // The anonymous callback captures context and callback, hence their final modifiers, and
        // maps a response to onComplete and a failure to onDiscard; neither path hands on the
        // response or a failure reason.
        sender.sendCommand(request, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure() {
                callback.onDiscard(context);
            }
        });
    }

    /**
     * Callback adapter.
     */
    private static class ContextCallbackAdapter implements SendContextCallback<SendCallback> {
        @Override
        public void onDiscard(SendCallback context) {
            context.onDiscard();
        }

        @Override
        public void onComplete(SendCallback context) {
            context.onComplete();
        }
    }
}
