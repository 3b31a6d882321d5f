/*
 * Extends the local client services for a cluster. Requests for a session ID that is not found
 * locally are forwarded to other servers through the clustering strategies, and their future is
 * returned unchanged. Filter-based operations run both locally and remotely, and their counts are
 * combined. Local parser errors take priority over any remote count.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.services.clustering.ControlClientClusteringStrategies;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;

/**
 * Replication-safe {@link ClientServices}.
 *
 * <p>These override local services to lookup the session ID and execute on replica
 * if necessary.
 *
 */
public final class ReplicationClientServicesImpl extends ClientServicesImpl {

    /**
     * The single route for all remote invocations, covering both forwarding by session ID and
     * filter-based fan-out.
     */
    private final ControlClientClusteringStrategies remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions        The session map.
     * @param topicSelectorParser   The selector parser.
     * @param sessionIndex          The local session index.
     * @param remoteStrategy        The clustering strategies.
     */
    public ReplicationClientServicesImpl(
        ClientSessions clientSessions,
        ServerTopicSelectorParser topicSelectorParser,
        SessionIndex sessionIndex,
        ControlClientClusteringStrategies remoteStrategy) {
        super(clientSessions, topicSelectorParser, sessionIndex);
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    public CompletableFuture<Void> handleSessionNotFound(SubscriptionRequest request, boolean isSubscribe) {
        // The flag picks the remote subscribe or unsubscribe call; the same request object is
        // forwarded either way.
        return isSubscribe
            ? remoteStrategy.invokeSubscribeById(request)
            : remoteStrategy.invokeUnsubscribeById(request);
    }

    @Override
    public CompletableFuture<Void> handleSessionNotFound(UnsubscribeAllControlRequest request) {
        return remoteStrategy.invokeUnsubscribeAllById(request);
    }

    @Override
    public CompletableFuture<GetSelectorsResult> handleSessionNotFound(GetSelectorsRequest request) {
        return remoteStrategy.invokeGetTopicSelections(request);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest request) {
        CompletableFuture<CountOrParserErrors> localResult = super.subscribeByFilter(request);
        // The remote call is issued without waiting for the local result, so it runs even when the
        // local selector fails to parse.
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.FILTER_SUBSCRIBE,
            request);
        // If the local result has parser errors, it is returned as is and the remote count is
        // dropped. Otherwise the counts are added, for example 3 local plus 5 remote gives 8. If
        // either future fails, the combined future fails too.
        return localResult.thenCombine(remoteResult, (local, remote) ->
                  local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest request) {
        CompletableFuture<CountOrParserErrors> localResult = super.unsubscribeByFilter(request);
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.FILTER_UNSUBSCRIBE,
            request);
        // This uses the same rule as subscribeByFilter: local errors win, otherwise the local and
        // remote counts are summed.
        return localResult.thenCombine(remoteResult, (local, remote) ->
            local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest request) {
        CompletableFuture<CountOrParserErrors> localResult = super.unsubscribeAllByFilter(request);
        CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.UNSUBSCRIBE_ALL_BY_FILTER,
            request);
        // Local errors win here as well, otherwise the sessions affected locally and remotely are
        // summed, for example 0 plus 4 gives 4.
        return localResult.thenCombine(remoteResult, (local, remote) ->
            local.hasErrors()
                ? local
                : new CountOrParserErrors(local.getCount() + remote));
    }

}
