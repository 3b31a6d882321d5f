package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.StringTopicSelection;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.googlecode.cqengine.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link ClientServices} for the sessions of this server. A request for a
 * session that this server does not have fails with a
 * {@link NoSuchSessionException}; a request by session filter acts on the
 * matching sessions of this server.
 */
@ThreadSafe
public class ClientServicesImpl implements ClientServices {

    private final ClientSessions theClientSessions;
    private final ServerTopicSelectorParser theTopicSelectorParser;
    private final SessionIndex theSessionIndex;

    /**
     * Constructor.
     *
     * @param clientSessions        The session map.
     * @param topicSelectorParser   The selector parser.
     * @param sessionIndex          The local session index.
     */
    public ClientServicesImpl(
        ClientSessions clientSessions,
        ServerTopicSelectorParser topicSelectorParser,
        SessionIndex sessionIndex) {
        theClientSessions = clientSessions;
        theTopicSelectorParser = topicSelectorParser;
        theSessionIndex = sessionIndex;
    }

    @Override
    public CompletableFuture<Void> subscribe(SubscriptionRequest clientRequest) {
        final InternalClient session = theClientSessions.getInternalClient(clientRequest.getSessionId());
        if (session == null) {
            return handleSessionNotFound(clientRequest, true);
        }
        final CompletableFuture<Void> result = new CompletableFuture<>();
        session.subscribe(
            theTopicSelectorParser.parse(clientRequest.getSelectorExpression()),
            clientRequest.getScope(),
            () -> result.complete(null));
        return result;
    }

    @Override
    public CompletableFuture<Void> unsubscribe(SubscriptionRequest clientRequest) {
        final InternalClient session = theClientSessions.getInternalClient(clientRequest.getSessionId());
        if (session == null) {
            return handleSessionNotFound(clientRequest, false);
        }
        session.unsubscribe(
            theTopicSelectorParser.parse(clientRequest.getSelectorExpression()),
            clientRequest.getScope(),
            Topics.UnsubscribeReason.CONTROL);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest clientRequest) {
        final InternalTopicSelector selector = theTopicSelectorParser.parse(clientRequest.getSelectorExpression());
        final String scope = clientRequest.getScope();
        return forEachMatching(clientRequest.getSessionFilter(), s -> s.subscribe(selector, scope));
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest clientRequest) {
        final InternalTopicSelector selector = theTopicSelectorParser.parse(clientRequest.getSelectorExpression());
        final String scope = clientRequest.getScope();
        return forEachMatching(
            clientRequest.getSessionFilter(),
            s -> s.unsubscribe(selector, scope, Topics.UnsubscribeReason.CONTROL));
    }

    @Override
    public CompletableFuture<Void> unsubscribeAll(UnsubscribeAllControlRequest clientRequest) {
        final InternalClient session = theClientSessions.getInternalClient(clientRequest.getSessionId());
        if (session == null) {
            return handleSessionNotFound(clientRequest);
        }
        session.unsubscribeAllScopes(
            theTopicSelectorParser.parse(clientRequest.getSelector()),
            Topics.UnsubscribeReason.CONTROL);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest clientRequest) {
        final InternalTopicSelector selector = theTopicSelectorParser.parse(clientRequest.getSelectorExpression());
        return forEachMatching(
            clientRequest.getSessionFilter(),
            s -> s.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.CONTROL));
    }

    @Override
    public CompletableFuture<GetSelectorsResult> getTopicSelections(GetSelectorsRequest clientRequest) {
        final InternalClient session = theClientSessions.getInternalClient(clientRequest.getSessionId());
        if (session == null) {
            return handleSessionNotFound(clientRequest);
        }
        return session.getTopicSelections().thenApply(ClientServicesImpl::toResult);
    }

    /**
     * Called when a subscription request names a session this server does
     * not have.
     *
     * @param request the request
     * @param isSubscribe true for a subscription, false for an
     *        unsubscription
     * @return the result of the request
     */
    public CompletableFuture<Void> handleSessionNotFound(SubscriptionRequest request, boolean isSubscribe) {
        return noSuchSession();
    }

    /**
     * Called when an unsubscribe all request names a session this server does
     * not have.
     *
     * @param request the request
     * @return the result of the request
     */
    public CompletableFuture<Void> handleSessionNotFound(UnsubscribeAllControlRequest request) {
        return noSuchSession();
    }

    /**
     * Called when a request for the selections of a session names a session
     * this server does not have.
     *
     * @param request the request
     * @return the result of the request
     */
    public CompletableFuture<GetSelectorsResult> handleSessionNotFound(GetSelectorsRequest request) {
        return noSuchSession();
    }

    private static <T> CompletableFuture<T> noSuchSession() {
        return CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));
    }

    /**
     * Apply an action to each session of this server that matches a filter.
     *
     * @return the number of matching sessions, or the errors of a filter that
     *         does not parse
     */
    private CompletableFuture<CountOrParserErrors> forEachMatching(String filter, Consumer<ClientSession> action) {
        final Query<SessionProperties> query;
        try {
            query = theSessionIndex.parseQueryExcludingRemote(filter);
        }
        catch (ParserException e) {
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }
        final long count = theSessionIndex
            .evaluateClientSessionsToStream(query)
            .distinct()
            .peek(action)
            .count();
        return CompletableFuture.completedFuture(new CountOrParserErrors(Math.toIntExact(count)));
    }

    private static GetSelectorsResult toResult(Map<String, List<InternalTopicSelection>> selections) {
        final Map<String, List<StringTopicSelection>> result = new HashMap<>();
        selections.forEach((scope, list) -> {
            final List<StringTopicSelection> converted = new ArrayList<>(list.size());
            for (InternalTopicSelection selection : list) {
                converted.add(new StringTopicSelection(selection.getSelector(), selection.getSelectionType()));
            }
            result.put(scope, converted);
        });
        return new GetSelectorsResult(result);
    }
}
