package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;

/**
 * Entity that can provide topic metrics for a given topic.
 *
 */
public interface TopicMetricsSource {
    /**
     * Obtain the topic metrics for the given topic.
     *
     * @param topic topic
     * @return all topic metrics that apply to the given topic
     */
    TopicMetrics metricsFor(
        TopicInfo topic);
}
