package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link Metrics} feature with the operations kept for internal use.
 */
public interface InternalMetrics extends Metrics {

    /**
     * @return a future that completes with the metrics of the server
     */
    CompletableFuture<ServerMetrics> getServerMetrics();

    /**
     * @param measuredEntityClassName the name of a class of measured entity
     * @return a future that completes with the metrics of the class
     */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String measuredEntityClassName);

    /**
     * @param measuredEntityClassName the name of a class of measured entity
     * @param serverName the name of the server
     * @return a future that completes with the metrics of the class on the server
     */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
        String measuredEntityClassName, String serverName);
}
