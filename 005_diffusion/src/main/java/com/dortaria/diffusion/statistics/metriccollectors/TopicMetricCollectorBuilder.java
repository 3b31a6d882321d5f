/*
 * Gathers topic metric collector settings through chained setters and builds a collector on each
 * create call. The settings persist between calls, so one builder can make several collectors with
 * different names and selectors. Each selector is passed to the topic selector parser before the
 * collector is built, and the parsed result is not kept. Until they are set, maximumGroups is
 * Integer.MAX_VALUE, the grouping flags are false and groupByPathPrefixParts is zero.
 */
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

    private boolean exportToPrometheus;
    private int maximumGroups = Integer.MAX_VALUE;
    private boolean groupByTopicType;
    private boolean groupByTopicView;
    private int groupByPathPrefixParts;

    /**
     * Constructor.
     *
     * @param topicSelectors parses the topic selectors of the collectors
     */
    public TopicMetricCollectorBuilder(TopicSelectors topicSelectors) {
        // A missing parser fails here, when the builder is constructed, rather than at the first
        // create.
        this.topicSelectors = Objects.requireNonNull(topicSelectors, "topicSelectors is null");
    }

    @Override
    public TopicMetricCollectorBuilder exportToPrometheus(boolean export) {
        exportToPrometheus = export;
        return this;
    }

    @Override
    public TopicMetricCollectorBuilder maximumGroups(int limit) {
        maximumGroups = limit;
        return this;
    }

    @Override
    public TopicMetricCollectorBuilder groupByTopicType(boolean groupByTopicType) {
        this.groupByTopicType = groupByTopicType;
        return this;
    }

    @Override
    public TopicMetricCollectorBuilder groupByTopicView(boolean groupByTopicView) {
        this.groupByTopicView = groupByTopicView;
        return this;
    }

    @Override
    public TopicMetricCollectorBuilder groupByPathPrefixParts(int parts) {
        groupByPathPrefixParts = parts;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector create(String name, String topicSelector) {
        // An invalid selector is refused here rather than by the server
        topicSelectors.parse(topicSelector);
        // The constructor takes groupByPathPrefixParts before groupByTopicView, which is not the
        // order of the fields, so check the order when adding arguments.
        return new TopicMetricCollectorImpl(
            name, exportToPrometheus, maximumGroups, topicSelector, groupByTopicType, groupByPathPrefixParts,
            groupByTopicView);
    }
}
