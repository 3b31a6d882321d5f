package com.dortaria.diffusion.service;

import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Services that answer metrics requests from the server's Prometheus metrics.
 *
 */
public interface PrometheusMetricsServices {

    /**
     * Fetches the metrics that a request selects.
     *
     * @param request the request
     * @return the metrics, by server name
     */
    CompletableFuture<MetricsResultImpl> fetchMetrics(SerializableMetricsRequest request);

    /**
     * @return true if requests are answered for the servers of a cluster
     */
    boolean isClusteredService();
}
