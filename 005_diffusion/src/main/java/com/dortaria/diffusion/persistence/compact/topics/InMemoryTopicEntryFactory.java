/*
 * Creates the in-memory entry for each topic category the base factory tells apart: stateless,
 * time series and value topics. Each time series entry gets its own storage, and the storage's
 * retention bounds are read from the topic specification's properties. A range expression that
 * cannot be parsed stops creation with a PersistenceException.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Creates in-memory topic entries
 */
@NotThreadSafe
public final class InMemoryTopicEntryFactory extends TopicEntryFactory<InMemoryTopicEntry> {
    public InMemoryTopicEntryFactory(TimeSeriesRangeParser timeSeriesRangeParser, TopicTypeToDataType topicTypeToDataType) {
        super(timeSeriesRangeParser, topicTypeToDataType);
    }

    @Override
    protected InMemoryTopicEntry getStatelessTopicEntry(
        AddTopicRecord topicRecord,
        InternalTopicSpecification<?> topicSpecification)
        throws PersistenceException {
        return new StatelessTopicEntry(topicRecord, topicSpecification);
    }

    @Override
    protected InMemoryTopicEntry getTimeSeriesTopicEntry(
        AddTopicRecord topicRecord,
        InternalTopicSpecification<?> topicSpecification)
        throws PersistenceException {
        // The storage is built per topic, so topics with different retained ranges keep different
        // amounts of history.
        return new TimeSeriesTopicEntry(topicRecord, topicSpecification, createTimeSeriesStorage(topicSpecification));
    }

    @Override
    protected InMemoryTopicEntry getValueTopicEntry(
        AddTopicRecord topicRecord,
        InternalTopicSpecification<?> topicSpecification,
        DataType<?> dataType)
        throws PersistenceException {
        return new ValueTopicEntry<>(topicRecord, topicSpecification, dataType);
    }

    /**
     * Takes the event limit and duration from the parsed TIME_SERIES_RETAINED_RANGE property when
     * it is present. Otherwise it falls back to the fixed defaults below.
     */
    private TimeSeriesStorage createTimeSeriesStorage(InternalTopicSpecification<?> specification)
        throws PersistenceException {
        final Map<String, String> properties = specification.getProperties();
        long retainedLimit;
        long retainedDuration;

        String retainedRangeExpression = properties.get("TIME_SERIES_RETAINED_RANGE");
        if (retainedRangeExpression != null) {
            TimeSeriesRangeParser.Range range;
            try {
                range = getTimeSeriesRangeParser().parse(retainedRangeExpression);
            } catch (IllegalArgumentException e) {
                // The parser signals bad input with IllegalArgumentException. It is rewrapped so
                // callers deal with a single checked type, and the message names the offending
                // expression.
                throw new PersistenceException("Invalid times series topic range " + retainedRangeExpression, e);
            }
            retainedLimit = range.getLimit();
            retainedDuration = range.getDuration();
        } else {
            // Without a range, at most 10 events are retained, and Long.MAX_VALUE as the duration
            // puts no time limit on them.
            retainedLimit = 10;
            retainedDuration = Long.MAX_VALUE;
        }

        return TimeSeriesStorage.create(retainedLimit, retainedDuration);
    }
}
