/*
 * Lets a session add topics, remove them by selector, and register topic-related handlers and
 * listeners with the server. Every addTopic overload ends in the five-argument addTopic(path,
 * details, value, context, callback), which validates its arguments and hands the request to a
 * TopicAdder bound to the add-topic service. Details come from a supplied TopicDetails, from a
 * TopicType, from a TopicSpecification's type and properties, or from a sample value. Overloads
 * taking a legacy AddCallback, RemoveCallback or RemovalCallback pass that callback as the context
 * and use a shared stateless adapter that forwards each event to it. Removal builds a
 * RemoveTopicsRequest from a parsed selector and sends it through one of two service references,
 * which differ in how a failure reaches the caller.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.TopicEventListenerRegistration;
import com.dortaria.diffusion.client.internal.services.wills.SessionWillRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactory;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * TopicControl implementation.
 *
 */
@Immutable
public final class TopicControlImpl extends AbstractFeature
    implements TopicControl {

    /**
     * The three adapters keep no state, so one static instance of each serves every
     * TopicControlImpl and every call; the real legacy callback travels as the context argument.
     */
    private static final AddContextCallback<AddCallback>
        ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER = new AddTopicContextCallbackAdapter();
    private static final RemoveContextCallback<RemoveCallback>
        REMOVE_TOPICS_CONTEXT_CALLBACK_ADAPTER = new RemoveTopicsContextCallbackAdapter();
    private static final RemovalContextCallback<RemovalCallback>
        TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER = new TopicRemovalContextCallbackAdapter();

    private final TopicDetailsBuilderFactory theBuilderFactory;
    /**
     * Used by removeTopics: a failure goes to the session error handler and the caller only sees
     * onDiscard.
     */
    private final ServiceReference<RemoveTopicsRequest, Void> theRemoveTopicsService;
    /**
     * Used by remove: a failure is turned into an ErrorReason and given to the caller's onError.
     */
    private final ServiceReference<RemoveTopicsRequest, Void> theTopicRemovalService;
    private final TopicSelectorParser theTopicSelectorParser;
    private final TopicAdder theTopicAdder;
    /**
     * Supplies TopicDetails for a TopicType or for a sample value; newDetails and the type- and
     * value-based addTopic overloads all read from it.
     */
    private final TopicDetailsCache theTopicDetailsCache;
    private final MissingTopicHandlerRegistration missingTopicHandlerRegistration;
    private final TopicEventListenerRegistration topicEventListenerRegistration;
    private final SessionWillRegistration sessionWillRegistration;

    /**
     * Constructor.
     *
     * @param session
     *            the owning {@link com.dortaria.diffusion.client.session.Session} instance
     * @param internalSession
     *            the internal session
     */
    public TopicControlImpl(
        Session session,
        InternalSession internalSession,
        TopicSelectorParser topicSelectorParser,
        MetadataFactory metadataFactory,
        TopicDetailsBuilderFactory detailsBuilderFactory,
        MissingTopicHandlerRegistration missingTopicHandlerRegistration,
        TopicEventListenerRegistration topicEventListenerRegistration,
        SessionWillRegistration sessionWillRegistration) {

        super(session, internalSession);

        theTopicSelectorParser = topicSelectorParser;
        theBuilderFactory = detailsBuilderFactory;
        this.missingTopicHandlerRegistration = missingTopicHandlerRegistration;
        this.topicEventListenerRegistration = topicEventListenerRegistration;
        this.sessionWillRegistration = sessionWillRegistration;

        // Service references are obtained once here and reused for every request this instance
        // sends.
        theRemoveTopicsService = internalSession
            .getServiceLocator()
            .obtainService(StandardServices.REMOVE_TOPICS);
        theTopicRemovalService = internalSession
            .getServiceLocator()
            .obtainService(StandardServices.TOPIC_REMOVAL);
        theTopicAdder = new TopicAdder(internalSession
            .getServiceLocator()
            .obtainService(StandardServices.ADD_TOPIC));
        // The cache needs the metadata factory as well as the builder factory, unlike
        // newDetailsBuilder, which uses the builder factory directly.
        theTopicDetailsCache = new TopicDetailsCache(
            metadataFactory,
            detailsBuilderFactory);
    }

    @Override
    public <D extends TopicDetails, B extends TopicDetails.Builder<B, D>> B newDetailsBuilder(
        Class<B> builderType)
        throws IllegalArgumentException, UnsupportedOperationException {

        // A null builderType fails here, before the factory is asked for a builder.
        return theBuilderFactory.newDetailsBuilder(
            requireNonNull(builderType, "builderType is null"));
    }

    @Override
    public TopicDetails newDetails(TopicType topicType)
        throws IllegalArgumentException, IllegalStateException,
        UnsupportedOperationException {

        // Returns details from the same cache that the TopicType-based addTopic overloads use.
        return theTopicDetailsCache.getDetailsForType(
            requireNonNull(topicType, "topicType is null"));
    }

    @Override
    public TopicSpecification newSpecification(TopicType topicType)
        throws IllegalArgumentException {

        // Each call yields a new specification object for the given type.
        return new TopicSpecificationImpl(
            requireNonNull(topicType, "topicType is null"));
    }

    @Override
    public <C> void addTopic(
        String topicPath,
        TopicDetails details,
        Bytes value,
        C context, AddContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Details are checked first because the stateful test below reads details.getType().
        requireNonNull(details, "details is null");
        // A null value is accepted for any type; a non-null value is rejected only when the type
        // is not stateful. For example, a non-stateful type with a value throws
        // IllegalArgumentException before the session is touched or anything is sent.
        if (value != null && !details.getType().isStateful()) {
            throw new IllegalArgumentException(
                "value supplied for non-stateful topic");
        }

        // If internalSession() throws, the add stops here, before the adder is called; its return
        // value is not used.
        internalSession();

        // Arguments are evaluated left to right, so a null topicPath is reported before a null
        // callback.
        theTopicAdder.addTopic(
            requireNonNull(topicPath, "topicPath is null"),
            details,
            value,
            context,
            requireNonNull(callback, "callback is null"));
    }

    @Override
    public <C> void addTopic(
        String topicPath,
        TopicDetails details,
        C context,
        AddContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // Same as the five-argument form with no initial value.
        addTopic(topicPath, details, null, context, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addTopic(
        String topicPath,
        TopicDetails details,
        Bytes value,
        AddCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // The legacy callback becomes the context, so its null check must happen here, since the
        // adapter would otherwise dereference null when an event arrives.
        addTopic(
            topicPath,
            details,
            value,
            requireNonNull(callback, "callback is null"),
            ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addTopic(
        String topicPath,
        TopicDetails details, AddCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // No initial value; delegates to the legacy-callback form above.
        addTopic(topicPath, details, null, callback);
    }

    @Override
    public <C> TopicDetails addTopic(
        String topicPath, TopicType topicType,
        Bytes value,
        C context,
        AddContextCallback<C> callback)
        throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {

        // The details are looked up before adding and returned, so the caller learns which details
        // were used for the type.
        TopicDetails details = theTopicDetailsCache.getDetailsForType(
            requireNonNull(topicType, "topicType is null"));

        addTopic(topicPath, details, value, context, callback);

        return details;
    }

    @Override
    public <C> TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        C context,
        AddContextCallback<C> callback)
        throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {

        // No initial value; details still come from the cache and are returned.
        return addTopic(topicPath, topicType, null, context, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        Bytes value,
        AddCallback callback)
        throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {
        // Mirrors the context-callback variant but routes through the legacy AddCallback path and
        // its adapter.
        TopicDetails details = theTopicDetailsCache.getDetailsForType(
            requireNonNull(topicType, "topicType is null"));

        addTopic(topicPath, details, value, callback);

        return details;
    }

    @SuppressWarnings("deprecation")
    @Override
    public TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        AddCallback callback)
        throws IllegalArgumentException, IllegalStateException,
        SessionClosedException {

        // No initial value; returns the cached details for the type.
        return addTopic(topicPath, topicType, null, callback);
    }

    @Override
    public <C> void addTopic(
        String topicPath, TopicSpecification specification,
        C context, AddContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // No initial value; the specification is converted to details in the overload below.
        addTopic(topicPath, specification, null, context, callback);
    }

    @Override
    public <C> void addTopic(
        String topicPath, TopicSpecification specification,
        Bytes value,
        C context,
        AddContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // The specification must be checked before its type and properties are read.
        requireNonNull(specification, "specification is null");

        TopicDetails.Builder<?, TopicDetails> builder;
        // A builder for the specification's type is filled with every property of the
        // specification. The details are built only after all properties are copied, so a property
        // the builder rejects fails before any request is sent.
        builder = theBuilderFactory.newDetailsBuilder(specification.getType());
        for (Map.Entry<String, String> entry : specification.getProperties().entrySet()) {
            builder.property(entry.getKey(), entry.getValue());
        }

        // topicPath is checked before build() runs, and callback after it, following argument
        // order.
        addTopic(
            requireNonNull(topicPath, "topicPath is null"),
            builder.build(),
            value,
            context,
            requireNonNull(callback, "callback is null"));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addTopic(
        String topicPath,
        TopicSpecification specification,
        AddCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // No initial value; delegates to the legacy-callback form below.
        addTopic(topicPath, specification, null, callback);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addTopic(
        String topicPath,
        TopicSpecification specification,
        Bytes value,
        AddCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // As with the other legacy overloads, the AddCallback is the context and the static
        // adapter forwards its events.
        addTopic(
            topicPath,
            specification,
            value,
            requireNonNull(callback, "callback is null"),
            ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER);
    }

    @SuppressWarnings("deprecation")
    @Override
    public <T> TopicDetails addTopicFromValue(
        String topicPath,
        T value,
        AddCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // The cache derives both the details and the value's Bytes from the sample value; the
        // Bytes become the initial value, so the stateful check in the main addTopic still applies
        // to the derived type.
        Pair<TopicDetails, Bytes> details =
            theTopicDetailsCache.getDetailsForValue(
                requireNonNull(value, "value is null"));

        // Goes through the legacy addTopic, which null-checks the callback and wraps it in the
        // adapter.
        addTopic(topicPath, details.getFirst(), details.getSecond(), callback);

        return details.getFirst();
    }

    @Override
    public <T, C> TopicDetails addTopicFromValue(String topicPath, T value,
        C context,
        AddContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // The callback is not checked here; the main addTopic rejects a null callback after the
        // details have been derived.
        Pair<TopicDetails, Bytes> details =
            theTopicDetailsCache.getDetailsForValue(
                requireNonNull(value, "value is null"));

        addTopic(
            topicPath,
            details.getFirst(),
            details.getSecond(),
            context,
            callback);

        return details.getFirst();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void remove(
        String topicSelector,
        RemovalCallback callback) throws IllegalArgumentException,
        SessionClosedException {
        // Converts the legacy RemovalCallback into the context so the generic remove path can
        // report through the adapter.
        remove(
            topicSelector,
            requireNonNull(callback, "callback is null"),
            TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void remove(
        final String topicSelector,
        final C context,
        final RemovalContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        // The callback is checked before the session and the selector, so a null callback fails
        // even when the selector is also bad.
        requireNonNull(callback, "callback is null");
        internalSession();
        // Uses the topic-removal service; the selector string is parsed before the request is
        // built and sent.
        theTopicRemovalService.sendCommand(
            new RemoveTopicsRequest(
                theTopicSelectorParser.parse(
                    requireNonNull(topicSelector, "topicSelector is null"))),
            new ReferenceCallback<Void>() {

                // A successful response carries no data; only the context is handed back.
                @Override
                public void onResponse(Void response) {
                    callback.onTopicsRemoved(context);
                }

                @Override
                public void onFailure(Throwable reason) {
                    // The failure Throwable is converted to an ErrorReason so the caller gets an
                    // error value together with its own context.
                    callback.onError(
                        context,
                        ErrorReasonUtilities
                            .throwableToErrorReason(reason));
                }
            });
    }

    @Override
    public <C> void removeTopics(
        String topics, final C context,
        final RemoveContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        requireNonNull(callback, "callback is null");
        // The session is kept in a final local so the anonymous callback can reach its error
        // handler if the request fails.
        final InternalSession internalSession = internalSession();
        // Uses the remove-topics service, not the topic-removal service, so its failures are
        // handled differently from remove.
        theRemoveTopicsService.sendCommand(
            new RemoveTopicsRequest(
                theTopicSelectorParser.parse(
                    requireNonNull(topics, "topics is null"))),
            new ReferenceCallback<Void>() {

                @Override
                public void onResponse(Void response) {
                    callback.onTopicsRemoved(context);
                }

                @Override
                public void onFailure(Throwable reason) {
                    // The failure is reported to the session error handler, with the Throwable's
                    // text as the message; the callback below is only told that the request was
                    // discarded and never sees the reason.
                    internalSession.getErrorHandler().notifyError(
                        new SessionErrorImpl(
                            reason.toString(),
                            reason));

                    // onDiscard runs after the error handler, so the session-level error is raised
                    // before the caller is notified.
                    callback.onDiscard(context);
                }
            });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void removeTopics(
        String topics,
        RemoveCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // The legacy RemoveCallback is the context; the adapter maps onDiscard and onTopicsRemoved
        // to its no-argument methods.
        removeTopics(
            topics,
            requireNonNull(callback, "callback is null"),
            REMOVE_TOPICS_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public void removeTopicsWithSession(String topicPath,
        TopicTreeHandler registrationHandler)
        throws IllegalArgumentException, SessionClosedException {
        internalSession();
        // Removal of topicPath is registered through the session-will registration, with
        // registrationHandler passed along; both arguments are null-checked first.
        sessionWillRegistration
            .registerRemoveTopics(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(registrationHandler, "registrationHandler is null"));
    }

    @Override
    public void addMissingTopicHandler(
        String topicPath,
        MissingTopicHandler handler)
        throws IllegalArgumentException, SessionClosedException {
        internalSession();

        // The handler is registered for topicPath through the injected registration; this class
        // keeps no record of it.
        missingTopicHandlerRegistration.register(
            requireNonNull(topicPath, "topicPath is null"),
            requireNonNull(handler, "handler is null"));
    }

    @Override
    public void addTopicEventListener(
        String topicPath,
        TopicEventListener listener)
        throws IllegalArgumentException, SessionClosedException {
        internalSession();

        // The listener is registered for topicPath through the injected registration, after both
        // arguments are null-checked.
        topicEventListenerRegistration.register(
            requireNonNull(topicPath, "topicPath is null"),
            requireNonNull(listener, "listener is null"));
    }

    /**
     * Adapts an AddCallback, passed as the context, to AddContextCallback by forwarding each event
     * without the context argument.
     */
    private static class AddTopicContextCallbackAdapter implements
        AddContextCallback<AddCallback> {

        @Override
        @SuppressWarnings("deprecation")
        public void onDiscard(AddCallback callback) {
            callback.onDiscard();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onTopicAdded(
            AddCallback callback,
            String topicPath) {
            callback.onTopicAdded(topicPath);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onTopicAddFailed(
            AddCallback callback,
            String topicPath,
            TopicAddFailReason reason) {
            // The topic path and failure reason are passed through unchanged.
            callback.onTopicAddFailed(topicPath, reason);
        }
    }

    /**
     * Adapts a RemoveCallback, passed as the context, to RemoveContextCallback; only the discard
     * and removed events exist here.
     */
    private static class RemoveTopicsContextCallbackAdapter implements
        RemoveContextCallback<RemoveCallback> {

        @Override
        @SuppressWarnings("deprecation")
        public void onDiscard(RemoveCallback callback) {
            callback.onDiscard();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onTopicsRemoved(RemoveCallback callback) {
            callback.onTopicsRemoved();
        }
    }

    /**
     * Adapts a RemovalCallback, passed as the context, to a RemovalContextCallback.
     *
     */
    private static class TopicRemovalContextCallbackAdapter implements
        RemovalContextCallback<RemovalCallback> {

        @Override
        @SuppressWarnings("deprecation")
        public void onError(RemovalCallback callback, ErrorReason errorReason) {
            // The ErrorReason built in remove's failure path reaches the legacy callback
            // unchanged.
            callback.onError(errorReason);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onTopicsRemoved(RemovalCallback callback) {
            callback.onTopicsRemoved();
        }
    }
}
