/*
 * Builds metrics requests as a chain of immutable values. create starts with a request for all
 * servers with no filters. Each of server, currentServer and the two filter methods returns a new
 * instance holding a new SerializableMetricsRequest, with one part changed and the rest copied.
 * fetch sends the request built so far through the shared service reference. The choice of server
 * and the name filter are set independently, but the set filter and the pattern filter replace
 * each other.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest.RequestType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Metrics.MetricsRequest}, bound to the service
 * that answers it.
 */
@Immutable
final class MetricsRequestImpl implements Metrics.MetricsRequest {

    /**
     * Passed on unchanged to every request derived from the same create call.
     */
    private final ServiceReference<SerializableMetricsRequest, MetricsResultImpl> theService;
    /**
     * Never changed after construction; each change produces a new instance instead.
     */
    private final SerializableMetricsRequest theRequest;

    private MetricsRequestImpl(
        ServiceReference<SerializableMetricsRequest, MetricsResultImpl> service,
        SerializableMetricsRequest request) {
        theService = service;
        theRequest = request;
    }

    /**
     * @param service the service that answers the request
     * @return a new request for the metrics of the server
     */
    static Metrics.MetricsRequest create(
        ServiceReference<SerializableMetricsRequest, MetricsResultImpl> service) {
        // An empty filter set, no pattern and no server name ask for every metric of every server.
        return new MetricsRequestImpl(
            service, new SerializableMetricsRequest(Collections.emptySet(), null, null, RequestType.ALL_SERVERS));
    }

    @Override
    public Metrics.MetricsRequest server(String server) {
        // Keeps both filters and switches to NAMED_SERVER; a null name fails here with a
        // NullPointerException rather than later at fetch.
        return new MetricsRequestImpl(theService, new SerializableMetricsRequest(
            theRequest.getFilters(), theRequest.getPatternFilter(), Objects.requireNonNull(server, "server is null"),
            RequestType.NAMED_SERVER));
    }

    @Override
    public Metrics.MetricsRequest currentServer() {
        // Drops any server name, because the current server needs none.
        return new MetricsRequestImpl(theService, new SerializableMetricsRequest(
            theRequest.getFilters(), theRequest.getPatternFilter(), null, RequestType.CURRENT_SERVER));
    }

    @Override
    public Metrics.MetricsRequest filter(Set<String> filters) {
        // Copies the set, so later changes by the caller do not affect this request, and drops any
        // pattern filter.
        return new MetricsRequestImpl(theService, new SerializableMetricsRequest(
            new HashSet<>(filters), null, theRequest.getServer(), theRequest.requestType()));
    }

    @Override
    public Metrics.MetricsRequest filter(Pattern filter) {
        // Empties the name set so that only the pattern applies; the server choice carries over.
        return new MetricsRequestImpl(theService, new SerializableMetricsRequest(
            Collections.emptySet(), Objects.requireNonNull(filter, "filter is null"), theRequest.getServer(),
            theRequest.requestType()));
    }

    @Override
    public CompletableFuture<Metrics.MetricsResult> fetch() {
        // The identity thenApply turns the future of MetricsResultImpl into a future of
        // MetricsResult, because CompletableFuture is invariant in its type parameter.
        return theService.sendCommand(theRequest).thenApply(result -> result);
    }

    @Override
    public String toString() {
        return "MetricsRequest[" + theService + ", " + theRequest + "]";
    }
}
