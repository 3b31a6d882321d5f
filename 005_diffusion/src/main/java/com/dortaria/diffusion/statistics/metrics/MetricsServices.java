package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;

import java.util.concurrent.CompletableFuture;

/**
 * The metrics services interface.
 */
public interface MetricsServices {

    /**
     * Fetch the metrics for the specified measured entity class.
     *
     * @param session The client session.
     * @param request The request message.
     * @return A future which resolves to the metrics for the specified measured entity class.
     */
    CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(
        Object session,
        MeasuredEntityClassMetricsRequest request
    );
}
