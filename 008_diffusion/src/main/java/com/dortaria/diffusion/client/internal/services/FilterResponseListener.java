package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;

import java.util.concurrent.CompletableFuture;

/**
 * Sends requests to the sessions that match a filter and passes their responses to a callback.
 */
public interface FilterResponseListener {

    /**
     * Send a request to the sessions that match a filter.
     *
     * @param filter the session filter
     * @param path the path the request is sent to
     * @param request the request
     * @param requestType the class of the request
     * @param responseType the class of the responses
     * @param callback receives the responses
     * @return completes with the number of sessions sent to, or the filter's parser errors
     */
    <T, R> CompletableFuture<CountOrParserErrors> sendFilterRequest(
        String filter, String path, T request, Class<T> requestType, Class<R> responseType,
        Messaging.FilteredRequestCallback<? super R> callback);
}
