package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Factory for creating the {@link TopicEntry} implementation for a topic.
 * <ul>
 *     <li>BINARY, RECORD_V2, DOUBLE, INT64, JSON and STRING topics get a stateless
 *     entry if the {@code DONT_RETAIN_VALUE} property is true, otherwise a value entry.</li>
 *     <li>TIME_SERIES topics get a time series entry.</li>
 *     <li>Other topic types are not supported.</li>
 * </ul>
 */
@NotThreadSafe
public abstract class TopicEntryFactory<T extends TopicEntry> {

    private final TimeSeriesRangeParser timeSeriesRangeParser;
    private final TopicTypeToDataType topicTypeToDataType;

    TopicEntryFactory(TimeSeriesRangeParser timeSeriesRangeParser, TopicTypeToDataType topicTypeToDataType) {
        this.timeSeriesRangeParser = timeSeriesRangeParser;
        this.topicTypeToDataType = topicTypeToDataType;
    }

    /**
     * Create the topic entry for a topic.
     *
     * @param addRecord the add record to use to create the topic entry
     * @param specification the specification of the topic
     *
     * @return the corresponding {@link TopicEntry} for the parameters
     *
     * @throws PersistenceException if the topic entry cannot be created
     */
    public T createTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification)
        throws PersistenceException {
        TopicType topicType = specification.getType();
        // The topic type alone picks the entry kind. A type without a branch here fails as
        // unsupported.
        switch (topicType) {
            case BINARY:
            case RECORD_V2:
            case DOUBLE:
            case INT64:
            case JSON:
            case STRING:
                // Boolean.parseBoolean gives false for a missing property or any text other than
                // "true" in any case. So a value entry is the default.
                if (Boolean.parseBoolean((String) specification.getProperties().get("DONT_RETAIN_VALUE"))) {
                    return getStatelessTopicEntry(addRecord, specification);
                }
                // The data type is looked up only for value entries. Stateless and time series
                // entries never need it.
                DataType<?> dataType = topicTypeToDataType.get(topicType);
                return getValueTopicEntry(addRecord, specification, dataType);
            case TIME_SERIES:
                // DONT_RETAIN_VALUE is not consulted for time series.
                return getTimeSeriesTopicEntry(addRecord, specification);
            default:
                // Every other topic type is rejected here rather than stored without an entry.
                throw new PersistenceException("Unsupported topic type " + topicType);
        }
    }

    /**
     * Create a stateless topic entry.
     *
     * @param addRecord the add record to use to create the topic entry
     * @param specification the specification of the topic
     *
     * @return the topic entry
     *
     * @throws PersistenceException if the topic entry cannot be created
     */
    protected abstract T getStatelessTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification)
        throws PersistenceException;

    /**
     * Create a time series topic entry.
     *
     * @param addRecord the add record to use to create the topic entry
     * @param specification the specification of the topic
     *
     * @return the topic entry
     *
     * @throws PersistenceException if the topic entry cannot be created
     */
    protected abstract T getTimeSeriesTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification)
        throws PersistenceException;

    /**
     * Create a value topic entry.
     *
     * @param addRecord the add record to use to create the topic entry
     * @param specification the specification of the topic
     * @param dataType The data type to use to serialise/deserialise
     *
     * @return the topic entry
     *
     * @throws PersistenceException if the topic entry cannot be created
     */
    protected abstract T getValueTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification,
        DataType<?> dataType) throws PersistenceException;

    /**
     * Get the implementation of {@link TimeSeriesRangeParser} used to parse retained ranges.
     *
     * @return the time series range parser to parse retained ranges.
     */
    protected final TimeSeriesRangeParser getTimeSeriesRangeParser() {
        // Subclasses use this to parse retained ranges. The data type mapping has no accessor and
        // is used only by createTopicEntry.
        return timeSeriesRangeParser;
    }

}
