/*
 * Ties the server statistics collector to the container lifecycle: start and stop forward to the
 * collector, each passing the metric registry and management service received at construction.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollector;
import org.picocontainer.Startable;

public class StatisticsServiceImpl implements Startable {

    private final ServerStatisticsCollector serverStatisticsCollector;
    private final DiffusionMetricRegistry metricRegistry;
    private final ManagementService management;

    public StatisticsServiceImpl(final DiffusionMetricRegistry metricRegistry,
                                 final ManagementService management,
                                 final ServerStatisticsCollector serverStatisticsCollector) {
        this.metricRegistry = metricRegistry;
        this.management = management;
        this.serverStatisticsCollector = serverStatisticsCollector;
    }

    @Override
    public void start() {
        // Start and stop hand the collector the same registry and management instances held since
        // construction.
        serverStatisticsCollector.start(metricRegistry, management);
    }

    @Override
    public void stop() {
        serverStatisticsCollector.stop(metricRegistry, management);
    }
}
