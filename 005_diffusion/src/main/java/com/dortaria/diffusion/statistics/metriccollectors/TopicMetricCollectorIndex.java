package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * Index structure for topic metric collectors to support finding
 * {@link TopicMetrics} corresponding to a given topic.
 */
public interface TopicMetricCollectorIndex extends TopicMetricsSource {

    /**
     * Adds the collector under every path prefix of its selector.
     */
    void addToIndex(CollectorRuntime c);

    void removeFromIndex(CollectorRuntime c);

}
