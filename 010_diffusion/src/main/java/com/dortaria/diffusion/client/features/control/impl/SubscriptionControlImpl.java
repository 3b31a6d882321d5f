/*
 * Lets a control session subscribe or unsubscribe other sessions to topics, either one session by
 * id or every session matching a filter, and read back the topic selections held for a session.
 * Each public operation that takes a topic string checks it for null, parses it with the shared
 * TopicSelectorParser and delegates to its TopicSelector overload. That overload builds a request
 * object and sends it through one of the service references obtained in the constructor. Responses
 * that carry a count become a SubscriptionByFilterResult lambda, and the rest come back as a
 * future of unspecified type. All fields are final and set once in the constructor, so calls need
 * no particular order.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.client.ClientUtils.convertSelectorMap;
import static com.dortaria.diffusion.client.ClientUtils.validateSelectionScope;
import static com.dortaria.diffusion.java7.Functions.identity;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link SubscriptionControl}.
 */
public final class SubscriptionControlImpl extends AbstractFeature implements SubscriptionControl {

    /**
     * Shared by every string overload and by getTopicSelections, which uses it to turn the
     * selector expressions sent back by the server into selections again.
     */
    private final TopicSelectorParser topicSelectorParser;
    /**
     * Subscribe and unsubscribe take the same SubscriptionRequest built by
     * createSubscriptionRequest; only the target service differs, so a change to that request
     * affects both operations.
     */
    private final ServiceReference<SubscriptionRequest, Void> subscriber;
    private final ServiceReference<SubscriptionRequest, Void> unsubscriber;
    /**
     * The filter subscribe and unsubscribe services share the SubscriptionByFilterRequest layout
     * and both answer with a CountOrParserErrors response.
     */
    private final ServiceReference<SubscriptionByFilterRequest, CountOrParserErrors> filterSubscriber;
    private final ServiceReference<SubscriptionByFilterRequest, CountOrParserErrors> filterUnsubscriber;
    private final ServiceReference<GetSelectorsRequest, GetSelectorsResult> getSelectorsService;
    private final ServiceReference<UnsubscribeAllControlRequest, Void> unsubscribeAllControlService;
    private final ServiceReference<UnsubscribeAllByFilterRequest, CountOrParserErrors> unsubscribeAllByFilterService;

    /**
     * Constructor.
     *
     * @param session the session that will own this feature
     * @param internalSession the internal session
     * @param topicSelectorParser a {@link TopicSelectorParser} implementation
     */
    public SubscriptionControlImpl(
        Session session,
        InternalSession internalSession,
        TopicSelectorParser topicSelectorParser) {

        super(session, internalSession);
        this.topicSelectorParser = topicSelectorParser;
        // Each service reference is looked up once here and reused by every call, so the internal
        // session's locator must be usable when the feature is constructed.
        ServiceLocator services = internalSession.getServiceLocator();
        subscriber = services.obtainService(CommonServices.SUBSCRIBE_CONTROL);
        unsubscriber = services.obtainService(CommonServices.UNSUBSCRIBE_CONTROL);
        filterSubscriber = services.obtainService(CommonServices.FILTER_SUBSCRIBE);
        filterUnsubscriber = services.obtainService(CommonServices.FILTER_UNSUBSCRIBE);
        getSelectorsService = services.obtainService(CommonServices.GET_SELECTORS);
        unsubscribeAllControlService = services.obtainService(CommonServices.UNSUBSCRIBE_ALL_CONTROL);
        unsubscribeAllByFilterService = services.obtainService(CommonServices.UNSUBSCRIBE_ALL_BY_FILTER);
    }

    @Override
    public CompletableFuture<?> subscribe(
        SessionId client, String topics, String scope) throws SessionClosedException {

        // The null check runs before parsing, so a null topic string fails with "topics is null"
        // even when client is also null, and parsing completes before anything is sent.
        return subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), scope);
    }

    @Override
    public CompletableFuture<?> subscribe(
        SessionId sessionId, TopicSelector topics, String scope) throws SessionClosedException {

        // createSubscriptionRequest runs before sendCommand, so a null or wrongly typed argument
        // throws synchronously from this call instead of completing the returned future
        // exceptionally.
        return subscriber
            .sendCommand(createSubscriptionRequest(sessionId, topics, scope))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<?> unsubscribe(
        SessionId client, String topics, String scope) throws SessionClosedException {

        return unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), scope);
    }

    @Override
    public CompletableFuture<?> unsubscribe(
        SessionId sessionId, TopicSelector topics, String scope) throws SessionClosedException {

        // Builds exactly the same request as subscribe; the server treats it as an unsubscribe
        // only because it goes to the unsubscriber service.
        return unsubscriber
            .sendCommand(createSubscriptionRequest(sessionId, topics, scope))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String filter, String topics, String scope) {

        // Parsing happens here, synchronously, before the filter argument is checked at all.
        TopicSelector selector = topicSelectorParser.parse(requireNonNull(topics, "topics is null"));
        return subscribeByFilter(filter, selector, scope);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String filter, TopicSelector topics, String scope) {

        return filterSubscriber
            .sendCommand(createSubscriptionByFilterRequest(filter, topics, scope))
            .thenApply(response -> {
                // The count is read once into a local, so the returned lambda captures a plain int
                // rather than the response; if getCountChecked throws, the returned future
                // completes exceptionally.
                int count = response.getCountChecked();
                return (() -> count);
            });
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String filter, String topics, String scope) {

        TopicSelector selector = topicSelectorParser.parse(requireNonNull(topics, "topics is null"));
        return unsubscribeByFilter(filter, selector, scope);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String filter, TopicSelector topics, String scope) {

        return filterUnsubscriber
            .sendCommand(createSubscriptionByFilterRequest(filter, topics, scope))
            .thenApply(response -> {
                // Same conversion as subscribeByFilter: the count becomes the single value the
                // returned lambda gives back.
                int count = response.getCountChecked();
                return (() -> count);
            });
    }

    @Override
    public CompletableFuture<?> unsubscribeAllScopes(SessionId sessionId, String topics) {
        return unsubscribeAllScopes(sessionId, topicSelectorParser.parse(requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<?> unsubscribeAllScopes(SessionId sessionId, TopicSelector topics) {
        // Unlike the scoped variants, no scope is sent. The constructor arguments are evaluated in
        // order, so a null topics is reported before a null sessionId, and a SessionId of another
        // implementation throws ClassCastException.
        return unsubscribeAllControlService
            .sendCommand(
                new UnsubscribeAllControlRequest(
                    requireNonNull(topics, "topics is null").getExpression(),
                    requireNonNull((InternalSessionId) sessionId, "sessionId is null")))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeAllScopesByFilter(String filter, String topics) {
        return unsubscribeAllScopesByFilter(
            filter,
            topicSelectorParser.parse(requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeAllScopesByFilter(
        String filter, TopicSelector topics) {

        // Here topics is checked before filter, the reverse of the order used by
        // createSubscriptionByFilterRequest.
        return unsubscribeAllByFilterService
            .sendCommand(
                new UnsubscribeAllByFilterRequest(
                    requireNonNull(topics, "topics is null").getExpression(),
                    requireNonNull(filter, "filter is null")))
            .thenApply(response -> {
                int count = response.getCountChecked();
                return (() -> count);
            });
    }

    @Override
    public CompletableFuture<Map<String, List<TopicSelection>>> getTopicSelections(SessionId sessionId) {
        // The server answers with selector expressions grouped by scope; convertSelectorMap
        // rebuilds them with the same parser used for input, inside thenApply, so a conversion
        // failure completes the future exceptionally.
        return getSelectorsService
            .sendCommand(new GetSelectorsRequest(requireNonNull((InternalSessionId) sessionId, "sessionId is null")))
            .thenApply(result -> convertSelectorMap(result.getScopeMap(), topicSelectorParser));
    }

    /**
     * The cast runs before the null check; casting null is allowed, so a null session gets the
     * "sessionId is null" message, while another SessionId implementation throws
     * ClassCastException. Arguments are checked in the order sessionId, topics, scope, and scope
     * passes through validateSelectionScope before it is placed in the request.
     */
    private static SubscriptionRequest createSubscriptionRequest(
        SessionId sessionId, TopicSelector topics, String scope) {

        return new SubscriptionRequest(
            requireNonNull((InternalSessionId) sessionId, "sessionId is null"),
            requireNonNull(topics, "topics is null").getExpression(),
            validateSelectionScope(scope));
    }

    /**
     * Shared by subscribeByFilter and unsubscribeByFilter; checks filter first, then topics, then
     * passes scope through validateSelectionScope.
     */
    private static SubscriptionByFilterRequest createSubscriptionByFilterRequest(
        String filter, TopicSelector topics, String scope) {

        return new SubscriptionByFilterRequest(
            requireNonNull(filter, "filter is null"),
            requireNonNull(topics, "topics is null").getExpression(),
            validateSelectionScope(scope));
    }

}
