package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of topic metric collectors.
 */
@NotThreadSafe
public final class TopicMetricCollectorBuilder implements Metrics.TopicMetricCollector.Builder {

    /**
     * Parses the topic selectors of the collectors.
     */
    private final TopicSelectors topicSelectors;

    /**
     * Constructor.
     *
     * @param topicSelectors parses the topic selectors of the collectors
     */
    public TopicMetricCollectorBuilder(TopicSelectors topicSelectors) {
        this.topicSelectors = Objects.requireNonNull(topicSelectors, "topicSelectors is null");
    }
}
