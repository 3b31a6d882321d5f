/*
 * Lets a control session create and remove topics, and register state providers and missing-topic
 * handlers. The many addTopic overloads collapse onto one generic form: TopicType variants first
 * build default details through the builder factory and return them, plain AddCallback variants
 * pass the callback as the context with a shared adapter, and variants without content pass null.
 * The generic form validates its arguments, checks the session and hands off to a TopicAdder. That
 * adder sends full details the first time, sends just a reference once the server answers
 * OK_CACHED, and resends full details on CACHE_FAILURE. Removal parses a selector expression and
 * sends it to the remove service.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.StateProviderRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactory;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicControl}.
 */
@Immutable
public final class TopicControlImpl extends AbstractFeature implements TopicControl {
    /**
     * Shared stateless adapters: the plain AddCallback or RemoveCallback is the context, and each
     * adapter method forwards to that object's matching method without the context argument.
     */
    private static final AddContextCallback<AddCallback> ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER =
        new AddTopicContextCallbackAdapter();

    private static final RemoveContextCallback<RemoveCallback> REMOVE_TOPICS_CONTEXT_CALLBACK_ADAPTER =
        new RemoveTopicsContextCallbackAdapter();

    /**
     * The state provider registration system.
     */
    private final StateProviderRegistration theStateProviderRegistration;

    /**
     * The topic details builder factory.
     */
    private final TopicDetailsBuilderFactory theBuilderFactory;

    /**
     * The remove topic service.
     */
    private final ServiceReference<RemoveTopicsRequest, Void> theRemoveTopicsService;

    /**
     * The topic selector parser.
     */
    private final TopicSelectorParser theTopicSelectorParser;

    /**
     * The topic add sub-system.
     */
    private final TopicAdder theTopicAdder;

    /**
     * The registration for missing topic handlers.
     */
    private final MissingTopicHandlerRegistration missingTopicHandlerRegistration;

    /**
     * Constructor.
     *
     * @param session The session
     * @param internalSession The internal session
     * @param topicSelectorParser The topic selector parser
     * @param builderFactory The factory for creating topic details builders
     * @param stateProviderRegistration The state provider registration
     * @param missingTopicHandlerRegistration The handler registration for missing topic
     */
    public TopicControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSelectorParser topicSelectorParser,
            TopicDetailsBuilderFactory builderFactory,
            StateProviderRegistration stateProviderRegistration,
            MissingTopicHandlerRegistration missingTopicHandlerRegistration) {
        super(session, internalSession);
        theTopicSelectorParser = topicSelectorParser;
        theStateProviderRegistration = stateProviderRegistration;
        theBuilderFactory = builderFactory;
        this.missingTopicHandlerRegistration = missingTopicHandlerRegistration;

        // Obtain services
        theRemoveTopicsService =
            internalSession.getServiceLocator().obtainService(StandardServices.REMOVE_TOPICS);
        // One TopicAdder per instance, so its map of references already cached by the server is
        // shared by every add made through this object.
        theTopicAdder =
            new TopicAdder(internalSession.getServiceLocator().obtainService(StandardServices.ADD_TOPIC));
    }

    // Creation of topics

    @Override
    public <S extends TopicDetails.Schema, A extends TopicDetails.Attributes, D extends TopicDetails,
        B extends TopicDetails.Builder<B, S, A, D>>
    B newDetailsBuilder(Class<B> builderType) throws IllegalArgumentException, UnsupportedOperationException {
        if (builderType == null) {
            throw new IllegalArgumentException("Null builder type");
        }

        // Only the class is checked here; whether the builder type is supported is left to the
        // factory.
        return theBuilderFactory.newDetailsBuilder(builderType);
    }

    @Override
    public TopicDetails newDetails(TopicType topicType)
            throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {

        // Builds straight away with the builder's defaults. There is no null check on topicType
        // here, so the TopicType addTopic overloads check it themselves before calling this.
        return theBuilderFactory.newDetailsBuilder(topicType).build();
    }

    @Override
    public <C> void addTopic(
        String topicPath,
        TopicDetails details,
        Content content,
        C context,
        AddContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        if (topicPath == null) {
            throw new IllegalArgumentException("Null topicPath");
        }
        if (details == null) {
            throw new IllegalArgumentException("Null details");
        }
        // Content is optional: null is allowed for any type, but non-null content needs a stateful
        // topic type, so content for a type whose isStateful() is false is refused before anything
        // is sent.
        if (content != null && !details.getType().isStateful()) {
            throw new IllegalArgumentException("content supplied for non stateful topic");
        }

        // Checked here because TopicAdder stores the callback and would only fail on it once the
        // response arrives.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // Check not closed
        getInternalSession().checkNotClosed();

        // TopicAdder casts details to TopicDetailsImpl and keys its cache by getReference(), so
        // details of another TopicDetails implementation fail with ClassCastException. Reusing the
        // same details object for later adds lets them go out by reference alone once cached.
        theTopicAdder.addTopic(topicPath, details, content, context, callback);
    }

    @Override
    public <C> void addTopic(
        String topicPath,
        TopicDetails details,
        C context,
        AddContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        // No-content form; null content passes the stateful check for every topic type.
        addTopic(topicPath, details, null, context, callback);
    }

    @Override
    public void addTopic(
        String topicPath,
        TopicDetails details,
        Content content,
        AddCallback callback) throws IllegalArgumentException, SessionClosedException {

        // Needed because the callback becomes the context value below, and the generic form checks
        // only the adapter passed as its callback.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        addTopic(topicPath, details, content, callback, ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public void addTopic(
        String topicPath,
        TopicDetails details,
        AddCallback callback) throws IllegalArgumentException, SessionClosedException {

        addTopic(topicPath, details, null, callback);
    }

    @Override
    public <C> TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        Content content,
        C context,
        AddContextCallback<C> callback) throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {

        if (topicType == null) {
            throw new IllegalArgumentException("Null topicType");
        }

        // Details are built before topicPath or content are validated, so a failing type is
        // reported by the factory even when the path is null. The same details object is returned
        // so the caller can reuse it for further adds.
        TopicDetails details = newDetails(topicType);
        addTopic(topicPath, details, content, context, callback);
        return details;
    }

    @Override
    public <C> TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        C context,
        AddContextCallback<C> callback) throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {

        return addTopic(topicPath, topicType, null, context, callback);
    }

    @Override
    public TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        Content content,
        AddCallback callback) throws IllegalArgumentException, IllegalStateException, SessionClosedException {

        if (topicType == null) {
            throw new IllegalArgumentException("Null topicType");
        }

        // Same as the context form: build default details, add them, return them.
        TopicDetails details = newDetails(topicType);
        addTopic(topicPath, details, content, callback);
        return details;
    }

    @Override
    public TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        AddCallback callback) throws IllegalArgumentException, IllegalStateException, SessionClosedException {

        return addTopic(topicPath, topicType, null, callback);
    }

    @Override
    public <C> void removeTopics(String topics, final C context, final RemoveContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // Check not closed
        getInternalSession().checkNotClosed();

        // The expression is parsed inside this call, only once the session check has passed. A
        // response maps to onTopicsRemoved and a failure to onDiscard, with the caller's context.
        theRemoveTopicsService.sendCommand(
            new RemoveTopicsRequest(theTopicSelectorParser.parse(topics)),
            new ReferenceCallback<Void>() {

                @Override
                public void onResponse(Void response) {
                    callback.onTopicsRemoved(context);
                }

                @Override
                public void onFailure() {
                    callback.onDiscard(context);
                }
            });
    }

    @Override
    public void removeTopics(String topics, RemoveCallback callback) throws IllegalArgumentException,
        SessionClosedException {

        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // Example: removeTopics("x", cb) calls removeTopics("x", cb, adapter); on success the
        // adapter's onTopicsRemoved(cb) calls cb.onTopicsRemoved().
        removeTopics(topics, callback, REMOVE_TOPICS_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public void addStateProvider(String topicPath, StateProvider provider)
        throws IllegalArgumentException, SessionClosedException {

        // State providers refuse an empty path, while missing-topic handlers below refuse only
        // null.
        if (topicPath == null || topicPath.isEmpty()) {
            throw new IllegalArgumentException("Null or empty topic path");
        }

        if (provider == null) {
            throw new IllegalArgumentException("Null state provider");
        }

        // Check not closed
        getInternalSession().checkNotClosed();

        // Registration follows the session check, so a check that throws leaves nothing
        // registered.
        theStateProviderRegistration.register(topicPath, provider);
    }

    @Override
    public void addMissingTopicHandler(String topicPath, MissingTopicHandler handler)
        throws IllegalArgumentException, SessionClosedException {

        if (topicPath == null) {
            throw new IllegalArgumentException("Null topic path");
        }

        if (handler == null) {
            throw new IllegalArgumentException("Null handler");
        }

        // Check session not closed
        getInternalSession().checkNotClosed();

        // As with state providers, registration follows the session check.
        missingTopicHandlerRegistration.register(topicPath, handler);
    }

    /**
     * Adapter to support AddContextCallback processing with AddCallback.
     */
    private static class AddTopicContextCallbackAdapter implements AddContextCallback<AddCallback> {

        /**
         * The parameter here is the context, that is the caller's AddCallback; the topic path and
         * failure reason are passed through unchanged.
         */
        @Override
        public void onDiscard(AddCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onTopicAdded(AddCallback context, String topicPath) {
            context.onTopicAdded(topicPath);
        }

        @Override
        public void onTopicAddFailed(AddCallback context, String topicPath, TopicAddFailReason reason) {
            context.onTopicAddFailed(topicPath, reason);
        }
    }

    /**
     * Adapter to support RemoveContextCallback processing with RemoveCallback.
     */
    private static class RemoveTopicsContextCallbackAdapter implements RemoveContextCallback<RemoveCallback> {

        /**
         * Mirrors the add adapter, with the caller's RemoveCallback as the context.
         */
        @Override
        public void onDiscard(RemoveCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onTopicsRemoved(RemoveCallback callback) {
            callback.onTopicsRemoved();
        }
    }
}
