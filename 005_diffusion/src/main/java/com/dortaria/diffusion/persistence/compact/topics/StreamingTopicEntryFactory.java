package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link TopicEntryFactory} which does not load the topic into memory. Specifically,
 * <ul>
 *     <li>Topics with a type requiring a {@link DataType} have a {@link StreamingValueTopicEntry}</li>
 *     <li>Time series use a {@link StreamingTimeSeriesTopicEntry}</li>
 *     <li>Stateless topics use a {@link StatelessTopicEntry}.</li>
 * </ul>
 */
@NotThreadSafe
public final class StreamingTopicEntryFactory extends TopicEntryFactory<StreamingTopicEntry> {

    private final TopicMetricsSource metricsSource;

    /**
     * Constructor.
     *
     * @param timeSeriesRangeParser Used to parse time series ranges.
     * @param topicTypeToDataType   Used to retrieve {@link DataType} instances for topic types.
     * @param metricsSource         Used to update metrics for topics as they're updated.
     */
    public StreamingTopicEntryFactory(TimeSeriesRangeParser timeSeriesRangeParser,
        TopicTypeToDataType topicTypeToDataType,
        TopicMetricsSource metricsSource) {

        super(timeSeriesRangeParser, topicTypeToDataType);
        this.metricsSource = metricsSource;
    }

    @Override
    protected StreamingTopicEntry getStatelessTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification)
        throws PersistenceException {
        // Stateless entries are built without metrics, unlike the other two kinds.
        return new StatelessTopicEntry(addRecord, specification);
    }

    @Override
    protected StreamingTopicEntry getTimeSeriesTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification)
        throws PersistenceException {

        // A missing property selects the defaults below. The value is read as a String.
        String retainedRange =
            (String) specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");

        long maxSize;
        long maxDuration;
        if (retainedRange != null) {
            try {
                // A range the parser rejects is rethrown as PersistenceException, so a bad
                // specification fails like any other unreadable record.
                TimeSeriesRangeParser.Range range = getTimeSeriesRangeParser().parse(retainedRange);
                maxSize = range.getLimit();
                maxDuration = range.getDuration();
            }
            catch (IllegalArgumentException e) {
                throw new PersistenceException("Invalid time series specification", e);
            }
        }
        else {
            // Without a retained range the entry keeps at most 10 events. Long.MAX_VALUE sets no
            // age limit in practice.
            maxSize = 10L;
            maxDuration = Long.MAX_VALUE;
        }
        return new StreamingTimeSeriesTopicEntry(
            metricsFor(addRecord, specification), addRecord, specification, maxSize, maxDuration);
    }

    /**
     * Each call asks the source for metrics keyed by the add record's path and the topic type. The
     * time series and value entries both use this.
     */
    private TopicMetrics metricsFor(AddTopicRecord addRecord, TopicSpecification specification) {
        return metricsSource.metricsFor(
            new PersistenceTopicInfo(addRecord.getPath(), specification.getType()));
    }

    @Override
    protected StreamingTopicEntry getValueTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification,
        DataType<?> dataType) throws PersistenceException {
        return new StreamingValueTopicEntry<>(
            metricsFor(addRecord, specification), addRecord, specification, dataType);
    }
}
