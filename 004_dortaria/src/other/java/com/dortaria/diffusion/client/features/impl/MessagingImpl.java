/*
 * Sends messages and keeps the session's message streams. Every send overload narrows to one
 * method that checks arguments and the session, turns the message into Content, and issues a Send
 * service command; the response or the failure is passed back to the caller's callback. Streams
 * live in a registry shared with a MessageStreamDispatch that is installed on the routing at
 * construction, so streams added here receive incoming messages. The registry is emptied when the
 * session closes.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.routing.MessageRouting;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.internal.streams.MessageStreamRegistry;
import com.dortaria.diffusion.client.internal.streams.MessageStreamRegistryImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.types.SendOptionsImpl;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Messaging} feature.
 */
public class MessagingImpl extends AbstractFeature implements Messaging {

    /** Adapter for send request context callbacks */
    private static final SendContextCallback<SendCallback> CONTEXT_CALLBACK_ADAPTER =
        new SendContextCallbackAdapter();

    /**
     * The repository of streams.
     */
    private final MessageStreamRegistry messageStreams = new MessageStreamRegistryImpl();

    /**
     * Used to parse message streams.
     */

    private final TopicSelectorParser topicSelectorParser;

    /**
     * The {@link ServiceReference} for the Send service.
     */
    private final ServiceReference<SendRequest, Void> sendService;

    /**
     * When no options are specified send with these defaults.
     */
    private static final SendOptions DEFAULT_SEND_OPTIONS = new SendOptionsImpl.Builder().build();

    /**
     * Holds no state, so one shared instance serves every plain send. The caller's SendCallback is
     * passed as the context, and each context event is forwarded to the matching no-argument
     * method on it.
     */
    @Immutable
    private static class SendContextCallbackAdapter implements SendContextCallback<SendCallback> {

        @Override
        public void onDiscard(SendCallback context) {
            context.onDiscard();
        }

        @Override
        public void onComplete(SendCallback context) {
            context.onComplete();
        }
    }

    /**
     * Construct the messaging feature.
     * 
     * @param session the session exposed by the API
     * @param internalSession the session held internally by the client library
     * @param topicSelectorParser used to parse TopicSelector strings
     * @param routing the routing for receiving data
     */
    @SuppressWarnings("synthetic-access")
    public MessagingImpl(Session session,
        InternalSession internalSession,
        TopicSelectorParser topicSelectorParser,
        MessageRouting routing) {
        super(session, internalSession);

        this.topicSelectorParser = topicSelectorParser;

        // The Send service reference is looked up once and reused by every send.
        sendService = internalSession.getServiceLocator().obtainService(StandardServices.SEND);

        // Links incoming messages to the streams held here, because the dispatcher and this
        // feature share one registry.
        routing.setListener(new MessageStreamDispatch(messageStreams));

        // When the session closes, the registry's discardAll drops every registered stream.
        internalSession.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                messageStreams.discardAll();
            }
        });
    }

    @Override
    public void send(String destinationPath,
        CharSequence message,
        SendCallback callback
        ) throws SessionClosedException, IllegalArgumentException {
        // The CharSequence is null-checked and then wrapped as ContentImpl. ContentImpl is itself
        // Content, so the core send uses it as it is, without copying bytes.
        send(
            destinationPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_SEND_OPTIONS,
            callback);
    }

    @Override
    public void send(String destinationPath,
        Bytes message,
        SendCallback callback
        ) throws SessionClosedException, IllegalArgumentException {
        send(
            destinationPath,
            message,
            DEFAULT_SEND_OPTIONS,
            callback);
    }

    @Override
    public void send(String destinationPath,
        Bytes message,
        SendOptions options,
        SendCallback callback
        ) throws SessionClosedException, IllegalArgumentException {
        // The plain callback becomes the context for the shared adapter. The null check is needed
        // here because the core send only sees the adapter, which is never null.
        send(
            destinationPath,
            message,
            options,
            requireNonNull(callback, "callback is null"),
            CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void send(String destinationPath,
        CharSequence message,
        C context,
        SendContextCallback<C> callback
        ) throws SessionClosedException, IllegalArgumentException {
        send(
            destinationPath,
            new ContentImpl(requireNonNull(message, "message is null")),
            DEFAULT_SEND_OPTIONS,
            context,
            callback);
    }

    @Override
    public <C> void send(String destinationPath,
        Bytes message,
        C context,
        SendContextCallback<C> callback
        ) throws SessionClosedException, IllegalArgumentException {
        send(
            destinationPath,
            message,
            DEFAULT_SEND_OPTIONS,
            context,
            callback);
    }

    @Override
    public <C> void send(String destinationPath,
            Bytes message,
            SendOptions options,
            C context,
            SendContextCallback<C> callback) throws SessionClosedException, IllegalArgumentException {
        // Message and callback are checked before the session, so null arguments raise
        // IllegalArgumentException even on a closed session. The path and options are checked only
        // after the session check, while the request is built.
        requireNonNull(message, "message is null");
        requireNonNull(callback, "callback is null");

        final InternalSession internalSession = internalSession();

        final Content content;
        // Example: a ContentImpl built from a CharSequence is used directly, while any other Bytes
        // is copied through toByteArray into a new ContentImpl.
        if (message instanceof Content) {
            content = (Content) message;
        }
        else {
            content = new ContentImpl(message.toByteArray());
        }
        SendRequest request = new SendRequest(
            requireNonNull(destinationPath, "topicPath is null"),
            content,
            requireNonNull(options, "options is null"));

        // The caller's context is captured and handed back unchanged on either outcome.
        sendService.sendCommand(request, new ReferenceCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable cause) {
                // A failed command is first reported to the session's error handler with the
                // cause's text, and only then is the caller told the message was discarded.
                internalSession.getErrorHandler().notifyError(new SessionErrorImpl(cause.toString(), cause));
                callback.onDiscard(context);
            }
        });
    }

    @Override
    public void addMessageStream(final TopicSelector topics,
        MessageStream stream
        ) throws IllegalArgumentException, SessionClosedException {

        // Called only for its closed-session check; the returned session is not needed.
        internalSession();
        messageStreams.add(
            requireNonNull(topics, "topics is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public void addMessageStream(String topics,
        MessageStream stream
        ) throws IllegalArgumentException, SessionClosedException {
        // The string is null-checked and parsed into a selector, then handled by the selector
        // overload, which repeats the session and stream checks.
        addMessageStream(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), stream);
    }

    @Override
    public void addFallbackMessageStream(MessageStream stream
        ) throws SessionClosedException {
        internalSession();

        // Stored through the registry's separate fallback registration rather than against a
        // selector.
        messageStreams.addFallback(
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public void removeMessageStream(MessageStream stream) throws SessionClosedException, IllegalArgumentException {
        internalSession();

        messageStreams.remove(
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public Set<MessageStream> getStreamsForTopic(String topicPath) {
        internalSession();

        // The answer comes from the registry's own path matching for this path.
        return messageStreams.getStreamsForTopic(requireNonNull(topicPath, "topicPath is null"));
    }

    @Override
    public SendOptions.Builder sendOptionsBuilder() {
        // Each call returns a fresh builder, unlike DEFAULT_SEND_OPTIONS, which is built once and
        // shared by every send that gives no options.
        return new SendOptionsImpl.Builder();
    }
}
