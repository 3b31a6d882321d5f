package com.dortaria.diffusion.statistics.collectors.aggregate;

import com.dortaria.diffusion.statistics.AggregateStatisticsCollector;

/**
 * Provides implementations of aggregate statistics.
 *
 */
public interface AggregateProvider {
    /**
     * @param instanceStatisticsEnabled
     * @return a new aggregate collector for topics.
     */
    AggregateStatisticsCollector createAggregateTopicStatistics(
            boolean instanceStatisticsEnabled);

    /**
     * @param instanceStatisticsEnabled
     * @return a new aggregate collector for clients.
     */
    AggregateStatisticsCollector createAggregateClientStatistics(
        boolean instanceStatisticsEnabled);

    /**
     * @param instanceStatisticsEnabled
     * @return a new aggregate collector for publishers.
     */
    AggregateStatisticsCollector createAggregatePublisherStatistics(
        boolean instanceStatisticsEnabled);

    /**
     * @param instanceStatisticsEnabled
     * @return a new aggregate collector for event publishers.
     */
    AggregateStatisticsCollector createAggregateEventPublisherStatistics(
        boolean instanceStatisticsEnabled);
}
