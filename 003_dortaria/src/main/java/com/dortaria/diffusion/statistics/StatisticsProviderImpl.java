/*
 * Builds statistics collectors, one kind per monitored entity and one aggregate kind per
 * subsystem, all sharing a single MetricRegistry. Per-entity methods pass the topic, client,
 * publisher or event connection along with the registry; aggregate methods pass the
 * instance-monitoring flag and, where needed, the topic tree or server event manager held here.
 * The class serves both StatisticsProvider callers and the aggregate toggles that take an
 * AggregateProvider, and keeps no state beyond its three constructor arguments.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.collectors.ClientStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.ClientStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.collectors.EventPublisherStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.collectors.PublisherStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.PublisherStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.collectors.TopicStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.TopicStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateClientStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateEventPublisherStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateProvider;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregatePublisherStatisticsCollector;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateTopicStatisticsCollector;
import com.yammer.metrics.MetricRegistry;

/**
 * Provides statistics collectors for various subsystems.
 *
 */
public class StatisticsProviderImpl implements StatisticsProvider, AggregateProvider {

    /**
     * Every collector made here is given this same registry, so all their metrics land in one
     * registry.
     */
    private final MetricRegistry registry;
    private final TopicTree topicTree;
    private final ServerEventManager eventManager;

    /**
     * Constructor
     * @param topicTree
     * @param eventManager
     * @param registry
     */
    public StatisticsProviderImpl(TopicTree topicTree,
                                  ServerEventManager eventManager,
                                  MetricRegistry registry) {

        this.registry = registry;
        this.topicTree = topicTree;
        this.eventManager = eventManager;

    }


    @Override
    public TopicStatisticsCollector createTopicStatistics(Topic topic) {
        // Each call makes a new collector; nothing is cached here, and the caller keeps the
        // instance.
        return new TopicStatisticsCollectorImpl(topic, registry);
    }

    @Override
    public AggregateStatisticsCollector createAggregateTopicStatistics(boolean instancesEnabled) {
        // The topic aggregate is the only one given the topic tree.
        return new AggregateTopicStatisticsCollector(topicTree, registry, instancesEnabled);
    }

    @Override
    public ClientStatisticsCollector createClientStatistics(Client client) {
        return new ClientStatisticsCollectorImpl(client, registry);
    }

    @Override
    public AggregateStatisticsCollector createAggregateClientStatistics(boolean instancesEnabled) {
        // Client and event publisher aggregates both receive the server event manager.
        return new AggregateClientStatisticsCollector(eventManager, registry, instancesEnabled);
    }

    @Override
    public PublisherStatisticsCollector createPublisherStatistics(BasePublisher publisher) {
        return new PublisherStatisticsCollectorImpl(publisher, registry);
    }

    @Override
    public AggregateStatisticsCollector createAggregatePublisherStatistics(boolean instancesEnabled) {
        // The publisher aggregate needs only the registry and the instance-monitoring flag.
        return new AggregatePublisherStatisticsCollector(registry, instancesEnabled);
    }

    @Override
    public ClientStatisticsCollector createEventPublisherStatistics(EventConnection connection) {
        // Declared to return ClientStatisticsCollector, so event connections are handled through
        // the client collector type.
        return new EventPublisherStatisticsCollectorImpl(connection, registry);
    }

    @Override
    public AggregateStatisticsCollector createAggregateEventPublisherStatistics(boolean instancesEnabled) {
        return new AggregateEventPublisherStatisticsCollector(eventManager, registry, instancesEnabled);
    }


}
