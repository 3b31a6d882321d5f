/*
 * Implements the topics feature of a client session. Stream registration calls pass straight to
 * TopicRouting together with the current internal session. Subscribe, unsubscribe, topic details,
 * detail level, paged notification and missing-topic calls each send one command through service
 * references looked up once in the constructor. String expressions are parsed into selectors and
 * handed to the selector overloads. Context-free callbacks are wrapped by shared static adapters
 * that pass the plain callback in as the context. Fetch opens a conversation on the session and
 * sends a request carrying its id, and the conversation handler receives replies until an empty
 * topic path ends it.
 */
package com.dortaria.diffusion.client.features.impl;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.PagedNotificationRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.commands.GetTopicDetailsRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchRequest;
import com.dortaria.diffusion.command.commands.paged.PagedNotificationRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.details.TopicDetailsImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Topics}.
 */
@Immutable
public final class TopicsImpl extends AbstractFeature implements InternalTopics {
    /**
     * Used by fetch, to trace the command's response.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TopicsImpl.class);

    /**
     * Stateless and shared by every context-free subscribe, unsubscribe and setTopicDetailsLevel
     * call, because the caller's CompletionCallback travels as the context rather than being held
     * by the adapter.
     */
    private static final CompletionContextCallback<CompletionCallback> COMPLETION_CONTEXT_CALLBACK_ADAPTER =
            new CompletionContextCallbackAdapter();
    /**
     * Shared by all context-free getTopicDetails calls; the caller's TopicDetailsCallback is
     * passed as the context.
     */
    private static final TopicDetailsContextCallback<TopicDetailsCallback> TOPIC_DETAILS_CONTEXT_CALLBACK_ADAPTER =
            new TopicDetailsContextCallbackAdapter();
    /**
     * Shared by all context-free fetch calls; the caller's FetchStream is passed as the context.
     */
    private static final FetchContextStream<FetchStream> FETCH_CONTEXT_STREAM_ADAPTER =
            new FetchContextStreamAdapter();

    /**
     * Each service reference is obtained once in the constructor and used only through
     * sendCommand, with a ReferenceCallback that receives the typed response or a failure.
     */
    private final ServiceReference<InternalTopicSelector, Void> unsubscribeService;
    private final ServiceReference<InternalTopicSelector, Void> subscribeService;
    private final ServiceReference<FetchRequest, Void> fetchService;
    /**
     * The response is either real details or the TopicDetailsImpl.NONE marker for a topic that
     * does not exist.
     */
    private final ServiceReference<GetTopicDetailsRequest, InternalTopicDetails> getTopicDetailsService;
    private final ServiceReference<SetTopicDetailsLevelRequest, Void> setTopicDetailsLevelService;
    private final ServiceReference<PagedNotificationRequest, Void> pagedNotificationRequestService;
    /**
     * The Boolean response goes unchanged to the callback that notifyMissingTopic receives.
     */
    private final ServiceReference<MissingTopicPropagationRequest, Boolean> missingTopicPropagationService;

    /**
     * Holds the stream registrations; this class only checks arguments and passes them on with the
     * internal session.
     */
    private final TopicRouting topicRouting;
    /**
     * Turns selector expressions into TopicSelector objects, and TopicSelector objects into the
     * internal form that the commands carry.
     */
    private final TopicSelectorParser topicSelectorParser;
    /**
     * Receives the paged notification listener given to setPagedNotificationListener.
     */
    private final PagedNotificationRegistration pagedNotificationRegistration;

    /**
     * Constructor.
     *
     * @param session the {@link Session}
     * @param internalSession the underlying {@link InternalSession}
     * @param topicSelectorParser the mechanism for parsing topic selector strings
     * @param pagedNotificationRegistration mechanism for handling paged topic notifications
     * @param topicRouting routes topic updates to the registered streams
     */
    public TopicsImpl(
        Session session,
        InternalSession internalSession,
        TopicSelectorParser topicSelectorParser,
        PagedNotificationRegistration pagedNotificationRegistration,
        TopicRouting topicRouting) {

        super(session, internalSession);

        this.topicSelectorParser = topicSelectorParser;
        this.pagedNotificationRegistration = pagedNotificationRegistration;

        // All services are resolved here so that later calls need no lookup, only a sendCommand.
        final ServiceLocator services = internalSession.getServiceLocator();
        subscribeService = services.obtainService(StandardServices.SUBSCRIBE);
        unsubscribeService = services.obtainService(StandardServices.UNSUBSCRIBE);
        fetchService = services.obtainService(StandardServices.FETCH);
        getTopicDetailsService = services.obtainService(StandardServices.GET_TOPIC_DETAILS);
        setTopicDetailsLevelService = services.obtainService(StandardServices.SET_TOPIC_DETAILS_LEVEL);
        pagedNotificationRequestService = services.obtainService(StandardServices.PAGED_NOTIFICATION_REQUEST);
        missingTopicPropagationService = services.obtainService(StandardServices.MISSING_TOPIC_PROPAGATION);

        this.topicRouting = topicRouting;
    }

    @Override
    public void addTopicStream(
        TopicSelector topics,
        TopicStream stream) throws IllegalArgumentException, SessionClosedException {
        // Arguments are evaluated left to right, so internalSession() runs before the null checks
        // and a closed session is reported ahead of a null argument.
        this.topicRouting.addStream(
            internalSession(),
            requireNonNull(topics, "topics is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public void addTopicStream(
        String topics,
        TopicStream stream) throws IllegalArgumentException, SessionClosedException {

        // The expression is null-checked before parsing; the stream is checked by the selector
        // overload.
        addTopicStream(
            this.topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            stream);
    }

    @Override
    public <V> void addStream(
        TopicSelector topics,
        Class<V> valueClass,
        ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {
        // Same as the topic stream overload, but the routing also receives valueClass to pick the
        // values this stream gets.
        this.topicRouting.addStream(
            internalSession(),
            requireNonNull(topics, "topics is null"),
            requireNonNull(valueClass, "valueClass is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(
        String topics,
        Class<V> valueClass,
        ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {

        // Parses the non-null expression, then valueClass and stream are checked by the selector
        // overload.
        addStream(
            this.topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            valueClass,
            stream);
    }

    @Override
    public void removeTopicStream(TopicStream stream) throws SessionClosedException, IllegalArgumentException {
        // A TopicStream is removed the same way as any other stream.
        this.removeStream(stream);
    }

    @Override
    public void removeStream(Stream stream) throws IllegalArgumentException, SessionClosedException {
        this.topicRouting.removeStream(internalSession(), requireNonNull(stream, "stream is null"));
    }

    @Override
    public void addFallbackTopicStream(TopicStream stream)
        throws IllegalArgumentException, SessionClosedException {

        // Fallback streams are kept apart from selector-based registrations inside the routing.
        this.topicRouting.addFallbackStream(internalSession(), requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addFallbackStream(
        Class<V> valueClass,
        ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {
        // Checks valueClass before stream; both are checked after internalSession() is evaluated.
        this.topicRouting.addFallbackStream(
                internalSession(),
                requireNonNull(valueClass, "valueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public void subscribe(String topics, CompletionCallback callback) throws IllegalArgumentException {
        // Parsing runs first, so an invalid expression is reported before a null callback is found
        // by the next overload.
        subscribe(
            this.topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            callback);
    }

    @Override
    public void subscribe(TopicSelector topics, CompletionCallback callback) throws IllegalArgumentException {
        // Converts to the context form. For example, a success reaches
        // CallbackResponseHandler.onResponse, which calls adapter.onComplete(callback), which
        // calls callback.onComplete().
        subscribe(
            topics,
            requireNonNull(callback, "callback is null"),
            COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(
        String topics,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {
        // The expression goes to the parser as given; the selector overload checks the parsed
        // selector and the callback.
        subscribe(this.topicSelectorParser.parse(topics), context, callback);
    }

    @Override
    public <C> void subscribe(
        TopicSelector topics,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {
        // Validates the session before sending
        internalSession();

        // The selector is converted to internal form for the command. The handler calls onComplete
        // with the context on success and onDiscard with it on failure. The context itself is not
        // null-checked and may be null.
        this.subscribeService.sendCommand(
            this.topicSelectorParser.asInternalSelector(requireNonNull(topics, "topics is null")),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public void unsubscribe(String topics, CompletionCallback callback) throws IllegalArgumentException {
        unsubscribe(
            this.topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            callback);
    }

    @Override
    public void unsubscribe(TopicSelector topics, CompletionCallback callback) throws IllegalArgumentException {
        unsubscribe(
            topics,
            requireNonNull(callback, "callback is null"),
            COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(
        String topics,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {
        // Parses the expression, then the selector overload checks it and sends the command.
        unsubscribe(
            this.topicSelectorParser.parse(topics),
            context,
            callback);
    }

    @Override
    public <C> void unsubscribe(
        TopicSelector topics,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {
        // Validates the session before sending
        internalSession();

        // Mirrors subscribe on the unsubscribe service, with the same success and failure mapping.
        this.unsubscribeService.sendCommand(
            this.topicSelectorParser.asInternalSelector(requireNonNull(topics, "topics is null")),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public void getTopicDetails(
        String topicPath,
        TopicDetails.Level level,
        final TopicDetailsCallback callback) throws IllegalArgumentException, SessionClosedException {
        // The caller's callback becomes the context and the shared adapter forwards each outcome
        // to it.
        getTopicDetails(
            topicPath,
            level,
            requireNonNull(callback, "callback is null"),
            TOPIC_DETAILS_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getTopicDetails(
        String topicPath,
        TopicDetails.Level level,
        final C context,
        final TopicDetailsContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {
        // Both values are checked before any work is done because the response callback below
        // captures them; level is checked while the request is built.
        requireNonNull(topicPath, "topicPath is null");
        requireNonNull(callback, "callback is null");

        // Kept so that a failure can be reported to the error handler of the session that sent the
        // request.
        final InternalSession internalSession = internalSession();

        // The anonymous callback chooses one of three outcomes: details, unknown topic, or
        // discard.
        this.getTopicDetailsService.sendCommand(
            new GetTopicDetailsRequest(
                topicPath,
                requireNonNull(level, "level is null")),
            new ReferenceCallback<InternalTopicDetails>() {
                @Override
                public void onResponse(InternalTopicDetails details) {
                    // The marker is compared by identity, so only the shared NONE instance counts
                    // as an unknown topic; any other details object is delivered.
                    if (details == TopicDetailsImpl.NONE) {
                        callback.onTopicUnknown(context, topicPath);
                    }
                    else {
                        callback.onTopicDetails(context, topicPath, details);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // On failure the session error handler is told first, and then the caller gets
                    // onDiscard with its context.
                    internalSession.getErrorHandler().notifyError(
                        new SessionErrorImpl(reason.toString(), reason));

                    callback.onDiscard(context);
                }
            });
    }

    @Override
    public <C> void setTopicDetailsLevel(TopicDetails.Level level, C context, CompletionContextCallback<C> callback) {
        // Validates the session before sending
        internalSession();

        // Success and failure map to onComplete and onDiscard through CallbackResponseHandler.
        this.setTopicDetailsLevelService.sendCommand(
            new SetTopicDetailsLevelRequest(requireNonNull(level, "level is null")),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public void setTopicDetailsLevel(TopicDetails.Level level, CompletionCallback callback) {
        // The callback is null-checked here because it becomes the context, and the next overload
        // does not check the context.
        this.setTopicDetailsLevel(
            level,
            requireNonNull(callback, "callback is null"),
            COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public void fetch(String expression, FetchStream stream) {
        // The expression is parsed as given; the stream is checked by the selector overload.
        fetch(this.topicSelectorParser.parse(expression), stream);
    }

    @Override
    public void fetch(TopicSelector selector, FetchStream stream) {
        // Converts to the context form with the stream as context and the shared adapter as the
        // real stream.
        fetch(selector, requireNonNull(stream, "stream is null"), FETCH_CONTEXT_STREAM_ADAPTER);
    }

    @Override
    public <C> void fetch(String expression, C context, FetchContextStream<C> stream) {
        // Parses the expression and delegates; the selector overload checks the selector and the
        // stream.
        fetch(this.topicSelectorParser.parse(expression), context, stream);
    }

    @Override
    public <C> void fetch(TopicSelector selector, C context, final FetchContextStream<C> stream)
        throws IllegalArgumentException {
        // Checked up front because the handler and the request built below depend on both.
        requireNonNull(selector, "selector is null");
        requireNonNull(stream, "stream is null");

        // Converted before the conversation is opened, so if conversion throws, no conversation
        // has been created yet.
        final InternalTopicSelector internalSelector = topicSelectorParser.asInternalSelector(selector);
        final InternalSession session = internalSession();
        // This set is used both to open the conversation and, on send failure, to discard it.
        final ConversationSet conversations = session.getConversations();
        // Each reply arrives as a topic path string plus content. The handler returns true only
        // for the terminating message and false for each ordinary reply.
        final ConversationId cid = conversations.newConversation(
            new AbstractTwoResponseHandler<String, Content>(String.class, Content.class) {
                @Override
                public boolean onTypedResponse(ConversationId id, String topicPath, Content content) {
                    // An empty topic path signals end of stream or discard
                    if (topicPath.isEmpty()) {
                        // For example, content of the single byte 1 gives onClose, while empty
                        // content, a single 0 byte or any longer content gives onDiscard.
                        final byte[] bytes = content.toBytes();
                        // Check for single byte with value 1, which is end of stream
                        if (bytes.length == 1 && bytes[0] == 1) {
                            stream.onClose(context);
                        }
                        else {
                            stream.onDiscard(context);
                        }

                        // Returned after either outcome, since the empty-path message is the last
                        // for this fetch.
                        return true;
                    }

                    // A non-empty path carries one topic's value, which is passed on before the
                    // next reply is awaited.
                    stream.onFetchReply(context, topicPath, content);

                    return false;
                }

                @Override
                public void onDiscard(ConversationId id, Throwable reason) {
                    // When the conversation is discarded rather than closed, the caller is told
                    // through onDiscard with its context.
                    stream.onDiscard(context);
                }
            });

        // The request carries cid so that replies reach the handler above. The command's own Void
        // response holds no data and is only traced.
        this.fetchService.sendCommand(
            new FetchRequest(internalSelector, cid),
            new ReferenceCallback<Void>() {
                @Override
                public void onResponse(Void response) {
                    LOG.trace("{} received response {}", fetchService, response);
                }

                @Override
                public void onFailure(Throwable reason) {
                    // On send failure the conversation opened above is discarded with the reason,
                    // and then the session error handler gets a message naming the service.
                    conversations.discard(cid, reason);

                    session.getErrorHandler().notifyError(
                        new SessionErrorImpl(
                            "Failed to invoke " + fetchService + " - " + reason,
                            reason));
                }
            });
    }

    @Override
    public void setPagedNotificationListener(PagedNotificationListener listener) {
        // Validates the session before registering
        internalSession();
        // The listener is registered against this feature instance; the null check happens after
        // the session check.
        this.pagedNotificationRegistration.register(
            this,
            requireNonNull(listener, "listener is null"));
    }

    @Override
    public <C> void requestPagedTopicNotifications(
        String topicPath,
        C context,
        CompletionContextCallback<C> callback) {

        // Validates the session before sending
        internalSession();
        // Asks for paged notifications for one topic path; the outcome maps to onComplete or
        // onDiscard.
        this.pagedNotificationRequestService.sendCommand(
            PagedNotificationRequest.createRegister(
                requireNonNull(topicPath, "topicPath is null")),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public <C> void cancelPagedTopicNotifications(
        String topicPath,
        C context,
        CompletionContextCallback<C> callback) {

        // Validates the session before sending
        internalSession();
        // Uses the same service as the request method, with a deregister request for the path.
        this.pagedNotificationRequestService.sendCommand(
            PagedNotificationRequest.createDeregister(
                requireNonNull(topicPath, "topicPath is null")),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public void disableValueCaching() {
        // Forwarded to the routing without any session check.
        this.topicRouting.disableValueCaching();
    }

    @Override
    public boolean supportsMissingTopicNotifications() {
        // Missing-topic notifications need protocol 11 or later; getProtocolVersion comes from the
        // base feature.
        return getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_11_VERSION);
    }

    @Override
    public void notifyMissingTopic(
        InternalSessionId origin,
        InternalTopicSelector selector,
        ReferenceCallback<Boolean> callback) {
        // Sends without argument checks or a session check; the Boolean response reaches the
        // caller's callback unchanged.
        this.missingTopicPropagationService.sendCommand(
            new MissingTopicPropagationRequest(origin, selector),
            callback);
    }

    /**
     * Adapter between a service response callback and {@link CompletionContextCallback}.
     */
    private static final class CallbackResponseHandler<C> implements ReferenceCallback<Void> {
        /**
         * Holds the callback and context for a single command, and is created fresh for each call.
         */
        private final CompletionContextCallback<C> theCallback;
        private final C theContext;

        /**
         * The basic constructor.
         *
         * @param context the context passed to the callback
         * @param callback the callback to notify
         */
        CallbackResponseHandler(C context, CompletionContextCallback<C> callback) {
            // Neither value is checked here; callers null-check the callback before constructing
            // this.
            this.theCallback = callback;
            this.theContext = context;
        }

        @Override
        public void onResponse(Void response) {
            // The Void response carries nothing, so success is reported only as completion with
            // the stored context.
            this.theCallback.onComplete(this.theContext);
        }

        @Override
        public void onFailure(Throwable reason) {
            // The failure reason is dropped, and the callback sees only a discard with its
            // context.
            this.theCallback.onDiscard(this.theContext);
        }
    }

    /**
     * Simple adapter to allow a {@link CompletionCallback} object to be used as the context
     * for a {@link CompletionContextCallback}.
     */
    @Immutable
    private static class CompletionContextCallbackAdapter implements CompletionContextCallback<CompletionCallback> {
        @Override
        public void onDiscard(CompletionCallback callback) {
            // The context is the caller's CompletionCallback, so each event is passed on without
            // the context argument.
            callback.onDiscard();
        }

        @Override
        public void onComplete(CompletionCallback callback) {
            // Forwards completion to the caller's callback.
            callback.onComplete();
        }
    }

    /**
     * Simple adapter to allow a {@link TopicDetailsCallback} object to be used as the context
     * for a {@link TopicDetailsContextCallback}.
     */
    @Immutable
    private static class TopicDetailsContextCallbackAdapter implements
        TopicDetailsContextCallback<TopicDetailsCallback> {
        @Override
        public void onDiscard(TopicDetailsCallback callback) {
            // Forwards a discard to the caller's callback.
            callback.onDiscard();
        }

        @Override
        public void onTopicDetails(TopicDetailsCallback callback, String topicPath, TopicDetails details) {
            // Passes the path and details through and drops the context argument.
            callback.onTopicDetails(topicPath, details);
        }

        @Override
        public void onTopicUnknown(TopicDetailsCallback callback, String topicPath) {
            // Reports the path that has no topic.
            callback.onTopicUnknown(topicPath);
        }
    }

    /**
     * Simple adapter to allow a {@link FetchStream} object to be used as the context for a
     * {@link FetchContextStream}.
     */
    private static class FetchContextStreamAdapter implements FetchContextStream<FetchStream> {
        @Override
        public void onClose(FetchStream stream) {
            // Forwards end of stream to the caller's FetchStream.
            stream.onClose();
        }

        /**
         * Used both for a non-close terminating message and for a discarded conversation.
         */
        @Override
        public void onDiscard(FetchStream stream) {
            stream.onDiscard();
        }

        @Override
        public void onFetchReply(FetchStream stream, String topicPath, Content content) {
            // Forwards each reply's path and content in the order the handler receives them.
            stream.onFetchReply(topicPath, content);
        }
    }
}
