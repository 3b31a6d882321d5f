/*
 * Sends messages to topic paths on the server and hands messages received for topic paths to
 * registered listeners. The constructor wires both directions: it obtains the SEND service
 * reference for outgoing requests, adds the MessageListeners registry to topic routing, and
 * registers a SendService built on that same registry. Every send overload ends in the
 * context-callback form. That form validates its arguments, checks the session is open, and issues
 * one SendRequest whose outcome comes back through a CallbackResponseHandler. Listener methods all
 * act on the one registry.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.SendService;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.types.SendOptionsImpl;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link Messaging} feature.
 */
public class MessagingImpl extends AbstractFeature implements Messaging {
    /**
     * One registry per feature. Listener.Default receives messages for topics no other listener
     * covers, until setFallbackListener replaces it.
     */
    private final MessageListeners listeners =
            new MessageListeners(new Listener.Default());

    private final TopicSelectorParser topicSelectorParser;

    private final ServiceReference<SendRequest, Void> sendService;

    /**
     * Static and holding no state, so one instance serves every send that takes a plain
     * SendCallback; that callback itself travels as the context.
     */
    private static final SendContextCallback<SendCallback> CONTEXT_CALLBACK_ADAPTER =
            new SendContextCallbackAdapter();

    /**
     * Constructor.
     * 
     * @param session the session object
     * @param internalSession the session's feature context
     * @param context the session's service context
     * @param topicSelectorParser the topic selector parser 
     */
    public MessagingImpl(
            Session session,
            InternalSession internalSession,
            MutableServiceRegistry context,
            TopicSelectorParser topicSelectorParser) {
        super(session, internalSession);
        this.topicSelectorParser = topicSelectorParser;
        sendService = internalSession.getServiceLocator().obtainService(StandardServices.SEND);
        // Routing and the SEND service receive the same listeners object, so a listener added
        // later sees messages arriving by either route.
        internalSession.getTopicRouting().addMessageListener(listeners);
        context.add(StandardServices.SEND, new SendService(listeners));
    }

    @Override
    public void send(
            String topicPath, Content content,
            SendCallback callback)
            throws SessionClosedException, IllegalArgumentException {

        // Default options come from a fresh builder built with no settings changed.
        send(topicPath, content, sendOptionsBuilder().build(), callback);
    }

    @Override
    public void send(
            String topicPath, Content content, SendOptions options,
            SendCallback callback)
            throws SessionClosedException, IllegalArgumentException {

        // Checked here because the final overload only sees the non-null adapter. A null
        // SendCallback would otherwise pass validation and fail only when the adapter calls it.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // For example, send(path, content, options, cb) becomes send(path, content, options, cb,
        // CONTEXT_CALLBACK_ADAPTER), so on completion the adapter calls cb.onComplete().
        send(topicPath, content, options, callback, CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void send(
            String topicPath, Content content,
            C context, SendContextCallback<C> callback)
            throws SessionClosedException, IllegalArgumentException {

        send(topicPath, content, sendOptionsBuilder().build(), context, callback);
    }

    @Override
    public <C> void send(
            String topicPath, Content content, SendOptions options,
            C context, SendContextCallback<C> callback)
            throws SessionClosedException, IllegalArgumentException {

        // The context is not checked: it is only handed back to the callback, so null is allowed.
        if (topicPath == null) {
            throw new IllegalArgumentException("Null topicPath");
        }
        if (content == null) {
            throw new IllegalArgumentException("Null content");
        }
        if (options == null) {
            throw new IllegalArgumentException("Null options");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // All argument checks come before the session check, and nothing is changed locally before
        // the request is issued.
        getInternalSession().checkNotClosed();

        SendRequest request = new SendRequest(
                topicPath, content, options);

        // The method returns nothing about delivery; completion or discard is reported only
        // through the handler.
        sendService.sendCommand(
                request,
                new CallbackResponseHandler<C>(context, callback));
    }

    @Override
    public void setFallbackListener(Listener listener)
            throws SessionClosedException, IllegalArgumentException {

        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }

        getInternalSession().checkNotClosed();

        // Replaces the registry's default listener, which receives messages for topics without a
        // specific listener.
        listeners.setFallbackListener(listener);
    }

    @Override
    public void addListener(TopicSelector topics, Listener listener)
            throws IllegalArgumentException {

        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        if (topics == null) {
            throw new IllegalArgumentException("Null topics selector");
        }

        // Adding a listener requires an open session, even though only IllegalArgumentException is
        // declared.
        getInternalSession().checkNotClosed();

        listeners.addListener(listener, topics);
    }

    @Override
    public void addListener(String topics, Listener listener)
            throws IllegalArgumentException {

        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        // Only the expression is null-checked here. The parsed selector then goes through the
        // other overload, which checks the listener and the session.
        addListener(topicSelectorParser.parse(topics), listener);
    }

    @Override
    public void removeListener(Listener listener)
            throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }

        getInternalSession().checkNotClosed();
        listeners.removeListener(listener);
    }

    @Override
    public Set<Listener> getListenersForTopic(String topicPath)
            throws IllegalArgumentException {
        if (topicPath == null) {
            throw new IllegalArgumentException("Null topicPath");
        }

        // Unlike the other listener methods, this lookup does not check the session state.
        return listeners.getListenersForTopic(topicPath);
    }
    
    @Override
    public SendOptions.Builder sendOptionsBuilder() {
        return new SendOptionsImpl.Builder();
    }

    /**
     * Allows a {@link SendCallback} to act as a {@link SendContextCallback}.
     * 
     * @see #CONTEXT_CALLBACK_ADAPTER
     */
    @Immutable
    private static class SendContextCallbackAdapter
            implements SendContextCallback<SendCallback> {
        /**
         * Maps each context-callback event onto the no-argument method of the SendCallback carried
         * as context.
         */
        @Override
        public void onDiscard(SendCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(SendCallback callback) {
            callback.onComplete();
        }
    }

    /**
     * Callback invoked when we have received a response to a send command.
     */
    private static final class CallbackResponseHandler<C>
            implements ReferenceCallback<Void> {
        /**
         * Both fields are fixed per send, so each request gets its own handler.
         */
        private final SendContextCallback<C> theCallback;
        private final C theContext;

        /**
         * Constructor.
         */
        public CallbackResponseHandler(
                C context,
                SendContextCallback<C> callback) {
            theCallback = callback;
            theContext = context;
        }

        @Override
        public void onResponse(Void response) {
            // The Void response carries no data; receiving any response counts as completion.
            theCallback.onComplete(theContext);
        }

        @Override
        public void onFailure() {
            // A failed command is reported as a discard with the same context.
            theCallback.onDiscard(theContext);
        }
    }
}
