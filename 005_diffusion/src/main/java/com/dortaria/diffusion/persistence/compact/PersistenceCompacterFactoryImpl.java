/*
 * Builds compacters that all use the range parser, type-to-data-type mapping and metrics source
 * held since construction. newCompacter wires an in-memory entry factory into a fresh
 * CompactionTopics and wraps it in PersistenceCompacterImpl. newStreamingCompacter does the same
 * with a streaming entry factory, which also receives the metrics source, and hands the handler to
 * StreamingPersistenceCompacterImpl. Each call creates its own CompactionTopics, so two compacters
 * never share topic state.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.StreamingPersistenceCompacter;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntry;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntryFactory;
import com.dortaria.diffusion.persistence.compact.topics.StreamingTopicEntryFactory;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link PersistenceCompacterFactory}.
 *
 *
 */
@ThreadSafe
public final class PersistenceCompacterFactoryImpl implements PersistenceCompacterFactory {

    private final TopicTypeToDataType topicTypeToDataType;
    private final TimeSeriesRangeParser timeSeriesRangeParser;
    /**
     * Used only by the streaming entry factory; in-memory compacters never receive it.
     */
    private final TopicMetricsSource metricsSource;

    /**
     * Constructor.
     *
     * @param topicTypeToDataType the object to map topic types to data types.
     * @param timeSeriesRangeParser TimeSeries parser for retrieving time ranges.
     * @param metricsSource Topic metrics source
     */
    public PersistenceCompacterFactoryImpl(
            TopicTypeToDataType topicTypeToDataType,
            TimeSeriesRangeParser timeSeriesRangeParser,
            TopicMetricsSource metricsSource) {
        this.topicTypeToDataType = topicTypeToDataType;
        this.timeSeriesRangeParser = timeSeriesRangeParser;
        this.metricsSource = metricsSource;
    }

    @Override
    public PersistenceCompacter newCompacter() {
        final InMemoryTopicEntryFactory topicEntryFactory = new InMemoryTopicEntryFactory(
            timeSeriesRangeParser,
            topicTypeToDataType);
        // A new store per compacter. CompactionTopics is not thread safe, so sharing one store
        // would tie compacters' state together.
        final CompactionTopics<InMemoryTopicEntry> topics = new CompactionTopics<>(topicEntryFactory);

        return new PersistenceCompacterImpl(topics);
    }

    @Override
    public StreamingPersistenceCompacter newStreamingCompacter(PersistenceRecordHandler handler) {
        final StreamingTopicEntryFactory topicEntryFactory = new StreamingTopicEntryFactory(
            timeSeriesRangeParser,
            topicTypeToDataType,
            metricsSource);

        // The handler goes to the compacter itself, not to the entry factory.
        return new StreamingPersistenceCompacterImpl(new CompactionTopics<>(topicEntryFactory), handler);
    }
}
