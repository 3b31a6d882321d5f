package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the {@link ReplicationTopicMetricCollectorServices} interface.
 */
@ThreadSafe
public final class ReplicationTopicMetricCollectorServicesImpl extends
        AbstractCollectorReplicationServices<Metrics.TopicMetricCollector,
                TopicMetricCollectorMatcher,
                InternalTopicSelector,
                IllegalArgumentException,
                Void>
        implements ReplicationTopicMetricCollectorServices {

    /**
     * Creates a new instance.
     *
     * @param topicTree Topic Tree of the server.
     * @param topicSelectorParser Parser for topic selectors.
     * @param metricRegistry Container for the metrics created by this class.
     * @param management Reference for JMX registration.
     * @param partition0ServiceRouter Router for other CompleteableFuture based services.
     * @param multiplexerManager Replication manager.
     * @param replicationLogger Log query details written by replication log consumer.
     * @param serialiser serialiser/deserialiser for requests served by controller.
     * @param fileStore replication persistence to file store.
     * @param collectorIndex The index on which to base any content filtering.
     */
    public ReplicationTopicMetricCollectorServicesImpl(
            final TopicTree topicTree,
            final ServerTopicSelectorParser topicSelectorParser,
            final DiffusionMetricRegistry metricRegistry,
            final ManagementService management,
            final Partition0ServiceRouter partition0ServiceRouter,
            final MultiplexerManager multiplexerManager,
            final SerialisedObjectReplicationLogger replicationLogger,
            final TopicMetricCollectorPersistenceSerialiser serialiser, 
            final TopicMetricCollectorFileStore fileStore, 
            final TopicMetricCollectorIndex collectorIndex) {
        // The matcher is given the same fileStore that is handed to the base class.
        this(
                partition0ServiceRouter,
                multiplexerManager,
                replicationLogger,
                serialiser,
                fileStore,
                new TopicMetricCollectorMatcherImpl(
                        topicTree,
                        topicSelectorParser,
                        metricRegistry,
                        management,
                        fileStore, collectorIndex));
    }

    ReplicationTopicMetricCollectorServicesImpl(
            final Partition0ServiceRouter partition0ServiceRouter,
            final MultiplexerManager multiplexerManager,
            final SerialisedObjectReplicationLogger replicationLogger,
            final TopicMetricCollectorPersistenceSerialiser serialiser,
            final TopicMetricCollectorFileStore fileStore,
            final TopicMetricCollectorMatcher matcher) {
        // The success value is null because a topic put completes with Void.
        super(
                matcher,
                fileStore,
                serialiser,
                partition0ServiceRouter,
                multiplexerManager,
                replicationLogger,
                CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
                CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
                SerialisedKey.Type.TOPIC_METRIC_COLLECTOR,
                null);
    }

    @Override
    protected CompletableFuture<Void> handleParseError(
            final ParseResult<InternalTopicSelector, IllegalArgumentException> parseResult) {
        // Parse failures complete exceptionally with the IllegalArgumentException.
        // MetricCollectorsMXBeanImpl.getResult rethrows that type unwrapped.
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        cf.completeExceptionally(parseResult.getError());
        return cf; 
    }
}
