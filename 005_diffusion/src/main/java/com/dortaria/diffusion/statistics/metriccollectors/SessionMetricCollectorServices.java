package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

/**
 * Services for managing session metric collectors.
 */
public interface SessionMetricCollectorServices
        extends MetricCollectorServices<Metrics.SessionMetricCollector, ErrorReportList> {

    /**
     * Removal completes with no value. Unlike put, it reports no error list.
     */
    @Override
    CompletableFuture<Void> remove(SessionDescription session, String collectorName);

    /**
     * Check if the metrics collector exists.
     *
     * @param name the name of the metrics collector
     * @return true, if metrics collector exists
     */
    boolean hasCollector(String name);
}
