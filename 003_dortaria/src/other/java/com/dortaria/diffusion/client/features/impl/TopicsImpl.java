/*
 * Implements the topics feature of a client session. Each request method validates its arguments,
 * checks that the session is open, and sends a subscribe, unsubscribe, fetch or topic-details
 * command through a service reference taken from the session's service locator; results come back
 * to caller-supplied callbacks or streams. Overloads that take a string parse it into a
 * TopicSelector first, and overloads without a context hand the caller's plain callback to a
 * shared static adapter as the context, so every path ends in the generic context method. Listener
 * registrations live in one TopicListeners object that the session's topic routing notifies of
 * updates and subscriptions.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Topics} feature.
 *
 */
@Immutable
public final class TopicsImpl extends AbstractFeature implements Topics {

    // Adapters
    private static final CompletionContextCallback<CompletionCallback> COMPLETION_CONTEXT_CALLBACK_ADAPTER =
            new CompletionContextCallbackAdapter();
    /**
     * Stateless and shared by all instances, because the caller's plain callback travels as the
     * context value and each adapter method simply forwards to it without that context.
     */
    private static final TopicDetailsContextCallback<TopicDetailsCallback> TOPIC_DETAILS_CONTEXT_CALLBACK_ADAPTER =
            new TopicDetailsContextCallbackAdapter();
    private static final FetchContextStream<FetchStream> FETCH_CONTEXT_STREAM_ADAPTER =
            new FetchContextStreamAdapter();

    /**
     * Obtained once in the constructor and reused for every request of that kind.
     */
    private final ServiceReference<TopicSelector, Void> unsubscribeService;
    private final ServiceReference<TopicSelector, Void> subscribeService;
    private final ServiceReference<FetchRequest, Void> fetchService;
    private final ServiceReference<GetTopicDetailsRequest, TopicDetails> getTopicDetailsService;
    /**
     * Shared by the listener methods here and by the topic routing, which pushes update and
     * subscription events into it from the constructor onward.
     */
    private final TopicListeners topicListeners;
    private final TopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param internalClient the internal client
     * @param internalSession the internal session
     * @param topicSelectorParser the topic selector parser
     */
    public TopicsImpl(
            final Session internalClient,
            final InternalSession internalSession,
            final TopicSelectorParser topicSelectorParser) {

        super(internalClient, internalSession);
        this.topicSelectorParser = topicSelectorParser;
        // Each of the four standard services is looked up once here rather than per request.
        final ServiceLocator serviceLocator = internalSession.getServiceLocator();
        subscribeService =
                serviceLocator.obtainService(StandardServices.SUBSCRIBE);
        unsubscribeService =
                serviceLocator.obtainService(StandardServices.UNSUBSCRIBE);
        fetchService =
                serviceLocator.obtainService(StandardServices.FETCH);
        getTopicDetailsService =
                serviceLocator.obtainService(StandardServices.GET_TOPIC_DETAILS);

        // Listener.Default acts as the fallback until setFallbackListener replaces it.
        topicListeners = new TopicListeners(new Listener.Default());
        final TopicRouting topicRouting = internalSession.getTopicRouting();
        // Registered for both update and subscription events, so listeners added later through
        // this feature receive both kinds without further wiring.
        topicRouting.addUpdateListener(topicListeners);
        topicRouting.addSubscriptionListener(topicListeners);
    }

    @Override
    public void setFallbackListener(Listener fallbackListener)
            throws SessionClosedException, IllegalArgumentException {
        // Arguments are checked before the closed check, so a null listener on a closed session
        // raises IllegalArgumentException rather than SessionClosedException.
        if (fallbackListener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        getInternalSession().checkNotClosed();
        topicListeners.setFallbackListener(fallbackListener);
    }

    @Override
    public void addListener(TopicSelector selector, Listener listener)
            throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        if (selector == null) {
            throw new IllegalArgumentException("Null topics selector");
        }
        getInternalSession().checkNotClosed();
        topicListeners.addListener(
                listener,
                selector);
    }

    @Override
    public void addListener(String selectorExpression, Listener listener)
            throws IllegalArgumentException {
        if (selectorExpression == null) {
            throw new IllegalArgumentException("Null topics expression");
        }
        // The expression is parsed before the selector overload checks the listener, so a parse
        // failure surfaces before a null-listener error.
        addListener(
                topicSelectorParser.parse(selectorExpression),
                listener);
    }

    @Override
    public void removeListener(Listener listener)
            throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        getInternalSession().checkNotClosed();
        topicListeners.removeListener(
                listener);
    }

    @Override
    public void subscribe(String expression, CompletionCallback callback)
            throws IllegalArgumentException {
        if (expression == null) {
            throw new IllegalArgumentException("Null topics expression");
        }
        subscribe(
                topicSelectorParser.parse(expression),
                callback);
    }

    @Override
    public void subscribe(TopicSelector selector, CompletionCallback callback)
            throws IllegalArgumentException {
        // The null check has to happen here: the generic overload only checks the adapter, and the
        // plain callback becomes the context, which may be null there, so a null callback would
        // otherwise fail only when the response arrives.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }
        subscribe(
                selector,
                callback,
                COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(
            String expression,
            C context,
            CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        // The parsed selector flows into the overload below, which performs the null and closed
        // checks.
        subscribe(
                topicSelectorParser.parse(expression),
                context,
                callback);
    }

    @Override
    public <C> void subscribe(
            TopicSelector selector,
            C context,
            CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        if (selector == null) {
            throw new IllegalArgumentException("Null topics selector");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }
        getInternalSession().checkNotClosed();
        // One handler per request ties this context to this callback; a server response becomes
        // onComplete and a send failure becomes onDiscard, each receiving the context.
        subscribeService.sendCommand(
                selector,
                new CallbackResponseHandler<>(context, callback));
    }

    @Override
    public void unsubscribe(String expression, CompletionCallback callback)
            throws IllegalArgumentException {
        if (expression == null) {
            throw new IllegalArgumentException("Null topics expression");
        }
        unsubscribe(
                topicSelectorParser.parse(expression),
                callback);
    }

    @Override
    public void unsubscribe(TopicSelector selector, CompletionCallback callback)
            throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }
        unsubscribe(
                selector,
                callback,
                COMPLETION_CONTEXT_CALLBACK_ADAPTER
        );
    }

    @Override
    public <C> void unsubscribe(String expression, C context, CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        unsubscribe(
                topicSelectorParser.parse(expression),
                context,
                callback);
    }

    @Override
    public <C> void unsubscribe(TopicSelector selector, C context, CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        if (selector == null) {
            throw new IllegalArgumentException("Null topics expression");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }
        getInternalSession().checkNotClosed();
        // Same response handling as subscribe: completion or discard is reported with the caller's
        // context.
        unsubscribeService.sendCommand(
                selector,
                new CallbackResponseHandler<>(context, callback));
    }

    @Override
    public Set<Listener> getListenersForTopic(String topicPath)
            throws IllegalArgumentException {
        if (topicPath == null) {
            throw new IllegalArgumentException("Null topicPath");
        }
        // Answered locally from the registered listeners; no command is sent to the server.
        return topicListeners.getListenersForTopic(topicPath);
    }

    @Override
    public void getTopicDetails(
            String topicPath,
            TopicDetails.Level level,
            TopicDetailsCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }
        // The plain callback is passed as the context, and the adapter later unwraps it into the
        // context-free callback methods.
        getTopicDetails(
                topicPath,
                level,
                callback,
                TOPIC_DETAILS_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getTopicDetails(
            final String topicPath,
            final TopicDetails.Level level,
            final C context,
            final TopicDetailsContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        if (topicPath == null) {
            throw new IllegalArgumentException("Null topicPath");
        }
        if (level == null) {
            throw new IllegalArgumentException("Null level");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        final InternalSession session = getInternalSession();
        session.checkNotClosed();

        // The request carries both the path and the requested level of detail; the anonymous
        // callback captures the context and path so the reply can be reported with them.
        getTopicDetailsService.sendCommand(
                new GetTopicDetailsRequest(topicPath, level),
                new ReferenceCallback<TopicDetails>() {

                    @Override
                    public void onResponse(TopicDetails topicDetails) {
                        // Compared by reference, so only the exact NONE instance is reported as an
                        // unknown topic; any other details object, even an empty one, goes to
                        // onTopicDetails.
                        if (topicDetails == TopicDetailsImpl.NONE) {
                            callback.onTopicUnknown(context, topicPath);
                        } else {
                            callback.onTopicDetails(context, topicPath, topicDetails);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A failed request is reported as a discard, with no path or details.
                        callback.onDiscard(context);
                    }
                });
    }

    @Override
    public void fetch(String expression, final Topics.FetchStream stream) {
        // The string is parsed first, and the stream null check then happens in the selector
        // overload.
        fetch(topicSelectorParser.parse(expression), stream);
    }

    @Override
    public void fetch(
            TopicSelector selector,
            final Topics.FetchStream stream) {

        if (stream == null) {
            throw new IllegalArgumentException("Null stream");
        }
        // The plain stream becomes the context and the shared adapter forwards each event to it.
        fetch(selector, stream, FETCH_CONTEXT_STREAM_ADAPTER);
    }

    @Override
    public <C> void fetch(
            String expression,
            C context,
            FetchContextStream<C> stream) {
        fetch(topicSelectorParser.parse(expression), context, stream);
    }

    @Override
    public <C> void fetch(
            TopicSelector selector,
            final C context,
            final FetchContextStream<C> stream) throws IllegalArgumentException {
        if (selector == null) {
            throw new IllegalArgumentException("Null topic selector");
        }
        if (stream == null) {
            throw new IllegalArgumentException("Null stream");
        }

        final InternalSession session = getInternalSession();
        session.checkNotClosed();

        // The conversation is allocated before the command is sent so that its id can travel
        // inside the FetchRequest and the server's replies can be routed back to this handler.
        final ConversationSet clientConversations = session.getConversations();

        // Allocate a conversation
        final ConversationId cid = clientConversations
                .newConversation(new AbstractTwoResponseHandler<String, Content>(String.class, Content.class) {

                    @Override
                    public boolean onTypedResponse(ConversationId conversationId, String topicPath, Content content) {
                        // An empty topic path marks the terminating message, whose content is a
                        // status rather than topic data. For example, content of the single byte 1
                        // closes the stream, while a single byte 0, or two bytes, is reported as a
                        // discard.
                        if (topicPath.isEmpty()) {
                            final byte[] bytes = content.toBytes();
                            if (bytes.length == 1 && bytes[0] == 1) {
                                stream.onClose(context);
                            } else {
                                // Anything else is a discard
                                stream.onDiscard(context);
                            }
                            // True is returned only for this terminating message and false for
                            // each topic reply, which separates the last response of the
                            // conversation from the ones before it.
                            return true;
                        }
                        // Each non-empty path is one topic's reply, delivered to the stream in the
                        // order the conversation receives them.
                        stream.onFetchReply(context, topicPath, content);
                        return false;
                    }

                    @Override
                    public void onDiscard(ConversationId conversationId) {
                        // A discard of the whole conversation is passed on as a stream discard
                        // with the caller's context.
                        stream.onDiscard(context);
                    }

                });

        // The handler only overrides failure, since the fetch results arrive through the
        // conversation rather than through this command response.
        fetchService.sendCommand(
                new FetchRequest(selector, cid),
                new NotifySessionHandlerOnFailure<Void>(session, fetchService) {

                    @Override
                    public void onFailure() {
                        // The conversation is discarded before the session handler is notified, so
                        // no conversation stays allocated for replies that will never come.
                        clientConversations.discard(cid);
                        super.onFailure();
                    }
                }
        );
    }

    /**
     * Binds one context to one completion callback for the lifetime of a single subscribe or
     * unsubscribe request.
     */
    private static final class CallbackResponseHandler<C> implements ReferenceCallback<Void> {

        private final CompletionContextCallback<C> theCallback;
        private final C theContext;

        public CallbackResponseHandler(C context, CompletionContextCallback<C> callback) {
            theCallback = callback;
            theContext = context;
        }

        @Override
        public void onResponse(Void response) {
            theCallback.onComplete(theContext);
        }

        @Override
        public void onFailure() {
            theCallback.onDiscard(theContext);
        }

    }

    /**
     * Receives the caller's CompletionCallback as its context argument and calls the matching
     * no-argument method on it.
     */
    @Immutable
    private static class CompletionContextCallbackAdapter implements CompletionContextCallback<CompletionCallback> {

        @Override
        public void onDiscard(CompletionCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(CompletionCallback callback) {
            callback.onComplete();
        }
    }

    /**
     * Receives the caller's TopicDetailsCallback as its context argument and forwards the path and
     * details without that context.
     */
    @Immutable
    private static class TopicDetailsContextCallbackAdapter
            implements TopicDetailsContextCallback<TopicDetailsCallback> {

        @Override
        public void onDiscard(TopicDetailsCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onTopicDetails(
                TopicDetailsCallback callback,
                String topicPath,
                TopicDetails details) {
            callback.onTopicDetails(topicPath, details);
        }

        @Override
        public void onTopicUnknown(
                TopicDetailsCallback callback,
                String topicPath) {
            callback.onTopicUnknown(topicPath);
        }
    }

    /**
     * Receives the caller's FetchStream as its context argument and forwards close, discard and
     * reply events without that context.
     */
    private static class FetchContextStreamAdapter implements FetchContextStream<FetchStream> {

        @Override
        public void onClose(FetchStream stream) {
            stream.onClose();
        }

        @Override
        public void onDiscard(FetchStream stream) {
            stream.onDiscard();
        }

        @Override
        public void onFetchReply(FetchStream stream, String topicPath, Content content) {
            stream.onFetchReply(topicPath, content);
        }
    }
}
