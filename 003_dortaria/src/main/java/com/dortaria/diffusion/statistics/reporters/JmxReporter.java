package com.dortaria.diffusion.statistics.reporters;

import com.dortaria.diffusion.api.config.ReporterConfig;
import com.yammer.metrics.MetricRegistry;

/**
 * A {@link StatisticsReporter} that exposes the metrics of the registry as
 * JMX MBeans, through the metrics library's JMX reporter.
 */
public final class JmxReporter implements StatisticsReporter<MetricRegistry> {

    private ReporterConfig config;

    /**
     * The library reporter; null when stopped.
     */
    private com.yammer.metrics.JmxReporter reporter;

    @Override
    public String getName() {
        // Requires setConfig to have run first; config is null until then.
        return config.getName();
    }

    @Override
    public synchronized void start(MetricRegistry registry) {
        if (reporter == null) {
            reporter = com.yammer.metrics.JmxReporter.forRegistry(registry).build();
            reporter.start();
        }
    }

    @Override
    public synchronized void stop(MetricRegistry registry) {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
    }

    @Override
    public void setConfig(ReporterConfig config) {
        this.config = config;
    }
}
