package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;

import java.util.concurrent.CompletableFuture;

/**
 * The client functionality exposed to other services.
 */
public interface ClientServices {

    /**
     * Subscribes a client session.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes when the request has been handled
     */
    CompletableFuture<Void> subscribe(SubscriptionRequest clientRequest);

    /**
     * Explicitly removes a client session from a topic.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes when the request has been handled
     */
    CompletableFuture<Void> unsubscribe(SubscriptionRequest clientRequest);

    /**
     * Subscribes the sessions to the relevant topics based on the client request.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes with the count or the parser errors
     */
    CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest clientRequest);

    /**
     * Explicitly removes sessions based on the client request.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes with the count or the parser errors
     */
    CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest clientRequest);

    /**
     * Explicitly removes a client session from all topics.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes when the request has been handled
     */
    CompletableFuture<Void> unsubscribeAll(UnsubscribeAllControlRequest clientRequest);

    /**
     * Removes all subscriptions from the sessions based on the client request.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes with the count or the parser errors
     */
    CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest clientRequest);

    /**
     * Retrieves the selectors that match the given request.
     *
     * @param clientRequest The client request
     *
     * @return A future that completes with the selectors
     */
    CompletableFuture<GetSelectorsResult> getTopicSelections(GetSelectorsRequest clientRequest);
}
