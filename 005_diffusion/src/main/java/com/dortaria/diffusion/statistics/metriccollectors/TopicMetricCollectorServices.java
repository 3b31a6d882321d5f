package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

/**
 * Metric collector services for topic metric collectors.
 *
 */
public interface TopicMetricCollectorServices extends
    MetricCollectorServices<Metrics.TopicMetricCollector, Void> {
}
