package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;

/**
 * Collector of the server's own statistics, started and stopped with the
 * statistics service.
 */
public interface ServerStatisticsCollector {

    /**
     * Start collecting, registering the server metrics.
     *
     * @param metricRegistry the registry to add the metrics to
     * @param management the management service to register MBeans with
     */
    void start(DiffusionMetricRegistry metricRegistry, ManagementService management);

    /**
     * Stop collecting, removing what {@link #start} registered.
     *
     * @param metricRegistry the registry the metrics were added to
     * @param management the management service the MBeans were registered with
     */
    void stop(DiffusionMetricRegistry metricRegistry, ManagementService management);
}
