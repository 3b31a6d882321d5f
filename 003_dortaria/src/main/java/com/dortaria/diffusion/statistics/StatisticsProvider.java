package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.statistics.collectors.ClientStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.PublisherStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.TopicStatisticsCollector;

/**
 * Provides Statistics Collectors.
 */
public interface StatisticsProvider {

    /**
     * Creates a new {@link TopicStatisticsCollector} instance.
     *
     * @param topic Topic to collect statistics about.
     * @return A new {@link TopicStatisticsCollector}.
     */
    TopicStatisticsCollector createTopicStatistics(Topic topic);

    /**
     * Client Statistics provider
     *
     * @param client - Client to get statistics about.
     * @return A new {@link ClientStatisticsCollector}.
     */
    ClientStatisticsCollector createClientStatistics(Client client);


    /**
     * Publisher Statistics provider
     *
     * @param publisher - Publisher to get statistics about.
     * @return A new {@link PublisherStatisticsCollector}.
     */
    PublisherStatisticsCollector createPublisherStatistics(BasePublisher publisher);

    /**
     * Event Publisher Statistics provider
     *
     * @param connection - Server Event Publisher to get statistics about.
     * @return A new {@link ClientStatisticsCollector}.
     */
    ClientStatisticsCollector createEventPublisherStatistics(EventConnection connection);
}
