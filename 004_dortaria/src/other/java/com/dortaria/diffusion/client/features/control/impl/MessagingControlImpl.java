/*
 * Sends messages from this session either to one session or to every session matching a filter,
 * and registers handlers for messages that arrive on a topic path. The many send and sendToFilter
 * overloads fill in defaults until they reach the two full-argument methods. Text is wrapped as
 * ContentImpl, missing options become DEFAULT_OPTIONS, and a plain callback is passed as the
 * context of a static adapter. The full methods check their arguments, convert the message to
 * Content, build a request and hand it to a service reference obtained at construction. The
 * asynchronous response is then routed to the caller's context callback. The adapters hold no
 * state, so one static instance of each is shared.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.services.MessageReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSendResult;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.SendOptionsImpl;

import java.util.Arrays;
import java.util.Collection;

/**
 * Default implementation of {@link MessagingControl}.
 */
public class MessagingControlImpl extends AbstractFeature implements MessagingControl {

    /**
     * Default callback adapter.
     */
    private static final SendContextCallback<SendCallback> CALLBACK_ADAPTER = new ContextCallbackAdapter();

    /**
     * Filter callback adapter.
     */
    private static final SendToFilterContextCallback<SendToFilterCallback> FILTER_CALLBACK_ADAPTER =
        new FilterContextCallbackAdapter();

    /**
     * Default {@link SendOptions send options}.
     */
    private static final SendOptions DEFAULT_OPTIONS = new SendOptionsImpl.Builder().build();

    /**
     * Message receiver registry.
     */
    private final MessageReceiverRegistration messageReceiverRegistration;

    /**
     * Client {@link ClientSendRequest send} service reference.
     */
    private final ServiceReference<ClientSendRequest, Void> sender;

    /**
     * Client {@link ClientFilterSendRequest filter send} service reference.
     */
    private final ServiceReference<ClientFilterSendRequest, ClientFilterSendResult> filterSender;

    /**
     * Constructor.
     *
     * @param session The session.
     * @param internalSession The session.
     * @param messageReceiverRegistration Registry of message receivers.
     */
    public MessagingControlImpl(
        Session session,
        InternalSession internalSession,
        MessageReceiverRegistration messageReceiverRegistration) {

        // The service references are obtained once, here, and reused for every send.
        super(session, internalSession);

        this.messageReceiverRegistration = messageReceiverRegistration;

        // This service takes a ClientSendRequest and answers with no value, so a reply only
        // signals success.
        this.sender = internalSession
            .getServiceLocator()
            .obtainService(StandardServices.SEND_RECEIVER_SERVER)
            ;

        // This service's result carries either error reports or the number of sessions the message
        // was sent to.
        this.filterSender = internalSession
            .getServiceLocator()
            .obtainService(StandardServices.FILTER_SENDER)
            ;
    }

    @Override
    public void addMessageHandler(
        String topicPath,
        MessageHandler receiver,
        String... sessionProperties)
        throws IllegalArgumentException, SessionClosedException {

        // The result is discarded; the call runs before registration, so any exception it throws,
        // such as the declared SessionClosedException, stops the receiver from being registered.
        internalSession();

        // Register the receiver
        messageReceiverRegistration.registerMessageReceiver(
            requireNonNull(topicPath, "topicPath is null"),
            requireNonNull(receiver, "receiver is null"),
            Arrays.asList(sessionProperties));
    }

    @Override
    public SendOptions.Builder sendOptionsBuilder() {
        // A new builder is returned on each call, so settings one caller makes never affect
        // another caller or DEFAULT_OPTIONS.
        return new SendOptionsImpl.Builder();
    }

    @Override
    public void send(
        SessionId sessionId,
        String topicPath,
        Bytes message,
        SendOptions options,
        SendCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // The callback itself becomes the context, and CALLBACK_ADAPTER forwards onComplete and
        // onDiscard to it without arguments.
        send(sessionId, topicPath, message, options, callback, CALLBACK_ADAPTER);
    }

    @Override
    public void sendToFilter(
        String sessionFilter,
        String topicPath,
        Bytes message,
        SendOptions options,
        SendToFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // Same pattern: the filter callback is the context, and FILTER_CALLBACK_ADAPTER forwards
        // each outcome to it.
        sendToFilter(sessionFilter, topicPath, message, options, callback, FILTER_CALLBACK_ADAPTER);
    }

    @Override
    public void send(
        SessionId sessionId,
        String topicPath,
        Bytes message,
        SendCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // Omitted options become DEFAULT_OPTIONS, built once from an empty builder.
        send(sessionId, topicPath, message, DEFAULT_OPTIONS, callback);
    }

    @Override
    public void sendToFilter(
        String sessionFilter,
        String topicPath,
        Bytes message,
        SendToFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        sendToFilter(sessionFilter, topicPath, message, DEFAULT_OPTIONS, callback);
    }

    @Override
    public void send(
        SessionId sessionId,
        String topicPath,
        CharSequence message,
        SendCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // A null message fails here, before any conversion. Since ContentImpl is a Content, the
        // full send method reuses this object without copying its bytes.
        send(
            sessionId,
            topicPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_OPTIONS,
            callback
        );
    }

    @Override
    public void sendToFilter(
        String sessionFilter,
        String topicPath,
        CharSequence message,
        SendToFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        sendToFilter(
            sessionFilter,
            topicPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_OPTIONS,
            callback
        );
    }

    @Override
    public <C> void send(
        SessionId sessionId,
        String topicPath,
        Bytes message,
        C context,
        SendContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Context forms without options default them, then continue to the full-argument method.
        send(sessionId, topicPath, message, DEFAULT_OPTIONS, context, callback);
    }

    @Override
    public <C> void sendToFilter(
        String sessionFilter,
        String topicPath,
        Bytes message,
        C context,
        SendToFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        sendToFilter(sessionFilter, topicPath, message, DEFAULT_OPTIONS, context, callback);
    }

    @Override
    public <C> void send(
        SessionId sessionId,
        String topicPath,
        CharSequence message,
        C context,
        SendContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        send(
            sessionId,
            topicPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_OPTIONS,
            context,
            callback
        );
    }

    @Override
    public <C> void sendToFilter(
        String sessionFilter,
        String topicPath,
        CharSequence message,
        C context,
        SendToFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        sendToFilter(
            sessionFilter,
            topicPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_OPTIONS,
            context,
            callback
        );
    }

    @Override
    public <C> void send(
        SessionId sessionId,
        String topicPath,
        Bytes message,
        SendOptions options,
        final C context,
        final SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        // Message and callback are checked before the session, so a null argument is reported as
        // such even on a closed session.
        requireNonNull(message, "message is null");
        requireNonNull(callback, "callback is null");

        // The session is kept in a local so the failure callback, which runs later, can reach its
        // error handler.
        final InternalSession internalSession = internalSession();

        final Content content;
        // A message that is already Content is sent as is; any other Bytes is copied through
        // toByteArray into a new ContentImpl.
        if (message instanceof Content) {
            content = (Content) message;
        }
        else {
            content = new ContentImpl(message.toByteArray());
        }

        // Arguments are checked in order, sessionId, topicPath, then options. The cast means a
        // SessionId that is not an InternalSessionId fails with ClassCastException.
        ClientSendRequest request = new ClientSendRequest(
            (InternalSessionId) requireNonNull(sessionId, "sessionId is null"),
            requireNonNull(topicPath, "topicPath is null"),
            content,
            requireNonNull(options, "options is null"));

        // The call returns before any reply; the caller learns the outcome only through the
        // callback.
        sender.sendCommand(
            request,
            new ReferenceCallback<Void>() {

                @Override
                public void onResponse(Void response) {
                    callback.onComplete(context);
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failure is first reported to the session's error handler; the callback
                    // then gets only onDiscard with its context and never sees the exception.
                    internalSession.getErrorHandler().notifyError(new SessionErrorImpl(t.toString(), t));
                    callback.onDiscard(context);
                }
            }
        );
    }

    @Override
    public <C> void sendToFilter(
        String sessionFilter,
        String topicPath,
        Bytes message,
        SendOptions options,
        final C context,
        final SendToFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        requireNonNull(message, "message is null");
        requireNonNull(callback, "callback is null");

        // Unlike send, the session is not kept, because failures here go to the callback and not
        // to the session error handler.
        internalSession();

        final Content content;
        if (message instanceof Content) {
            content = (Content) message;
        }
        else {
            content = new ContentImpl(message.toByteArray());
        }

        ClientFilterSendRequest request = new ClientFilterSendRequest(
            requireNonNull(sessionFilter, "sessionFilter is null"),
            requireNonNull(topicPath, "topicPath is null"),
            content,
            requireNonNull(options, "options is null"));

        filterSender.sendCommand(
            request,
            new ReferenceCallback<ClientFilterSendResult>() {

                @Override
                public void onResponse(ClientFilterSendResult response) {
                    // A reply can carry error reports instead of a count; any error means
                    // onRejected, otherwise onComplete receives the number of sessions reached.
                    if (response.hasErrors()) {
                        callback.onRejected(context, response.getErrors());
                    }
                    else {
                        callback.onComplete(context, response.getNumberSent());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed request is converted to an ErrorReason and given to onError; the
                    // session error handler is not told.
                    callback.onError(context, ErrorReasonUtilities.throwableToErrorReason(t));
                }
            }
        );
    }

    /**
     * Implementation of {@link SendToFilterContextCallback}.
     */
    private static class FilterContextCallbackAdapter
        implements SendToFilterContextCallback<MessagingControl.SendToFilterCallback> {

        /**
         * The context here is the caller's SendToFilterCallback, and each method just drops the
         * context argument when forwarding.
         */
        @Override
        public void onError(MessagingControl.SendToFilterCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onRejected(MessagingControl.SendToFilterCallback context, Collection<ErrorReport> errors) {
            context.onRejected(errors);
        }

        @Override
        public void onComplete(MessagingControl.SendToFilterCallback context, int numberSent) {
            context.onComplete(numberSent);
        }
    }

    /**
     * Implementation of {@link SendContextCallback}.
     */
    private static class ContextCallbackAdapter implements SendContextCallback<MessagingControl.SendCallback> {
        /**
         * The context is the caller's SendCallback; both outcomes are forwarded with no arguments.
         */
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
