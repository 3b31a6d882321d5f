package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link TopicEntry} for topics with a defined {@link DataType}. Updates are
 * applied to the add record, which holds the current value.
 */
@NotThreadSafe
final class ValueTopicEntry<T> extends AbstractTopicEntry implements InMemoryTopicEntry {

    /** Data type to aid in handling of value entries. */
    private final DataType<T> theDataType;

    /**
     * Constructor.
     *
     * @param addRecord     the add topic record
     * @param specification the topic specification
     * @param dataType      the data type
     * @throws PersistenceException if the entry cannot be created
     */
    ValueTopicEntry(
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification,
        DataType<T> dataType)
        throws PersistenceException {
        super(addRecord, specification);
        theDataType = dataType;
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        // The record returned by applyUpdate replaces the stored add record, so the add record
        // always carries the latest value. Deltas are resolved with this topic's data type.
        setAddRecord(getAddRecord().applyUpdate(record, theDataType));
    }
}
