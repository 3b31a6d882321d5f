/*
 * Keeps a time series topic in memory for compaction. applyUpdate first applies each update record
 * to the topic's current event, then appends that event to the storage, and keeps the record in a
 * deque whose length follows the number of stored events. recordTo writes the interface's records
 * and then one update record per retained event, starting with a value update. markRemoved sets
 * both fields to null, so it has to be the last call on an entry.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A representation of a single Time-Series topic.
 *
 */
@NotThreadSafe
public final class TimeSeriesTopicEntry extends HasEventTopicEntry implements InMemoryTopicEntry {

    /**
     * Turns an event with a raw byte value into the body of a value update record.
     */
    private static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private TimeSeriesStorage timeSeriesStorage;
    /**
     * Oldest first; on each append it is trimmed so its size does not exceed the storage's event
     * count.
     */
    private Deque<UpdateTopicRecord> records = new ArrayDeque<>();

    /**
     * Constructor.
     *
     * @param addRecord the persistence record used to add this topic
     * @param specification the specification for this topic
     * @param timeSeriesStorage the storage used to hold the events for this topic
     */
    TimeSeriesTopicEntry(
        AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification,
        TimeSeriesStorage timeSeriesStorage) throws PersistenceException {
        super(addRecord, specification);
        this.timeSeriesStorage = timeSeriesStorage;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        records = null;
        timeSeriesStorage = null;
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        applyUpdateInternal(record);
        switch (timeSeriesStorage.append(event())) {
            case SUCCESS:
            case SEQUENCE_GAP:
                // Trimming to one below the stored count before adding keeps the deque no longer
                // than the storage. For example, with 3 events stored after the append, the deque
                // is cut to 2 and then grows to 3. The max guards the case of no stored events,
                // where it trims to 0.
                trimRecords(Math.max(0, timeSeriesStorage.storedEvents() - 1));
                records.add(record);
                break;
            // The event is already in storage, so the record is not kept and nothing is thrown.
            case DUPLICATE:
                break;
            // Any other append result is treated as an event whose timestamp the storage rejects.
            default:
                throw new PersistenceException(
                    "Record [" + record + "] has invalid timestamp for time series topic [" + getAddRecord() + "]");
        }
    }

    private void trimRecords(int maximumSize) {
        while (records.size() > maximumSize) {
            records.removeFirst();
        }
    }

    @Override
    public void recordTo(Function<TopicSpecification, TopicSpecificationKey> specificationToKey, Consumer<PersistenceRecord> log) {
        // The interface's records are written before the update records, which refer to the same
        // topic key.
        InMemoryTopicEntry.super.recordTo(specificationToKey, log);

        // Orphaned leading events are dropped from storage first. If no event remains, the latest
        // event alone is written: it is the topic's value and gives the next sequence.
        Optional<TimeSeries.Event<IBytes>> firstEvent = timeSeriesStorage.trimToFirstNonOrphanedEvent();
        if (firstEvent.isPresent()) {
            // Storage may have dropped leading events, so records are cut from the front until
            // their count matches the remaining events.
            trimRecords(timeSeriesStorage.storedEvents());

            TopicKey topicKey = getAddRecord().getKey();
            // The first record written must be a value update, so a leading delta is replaced by the first event
            if (records.peekFirst().getUpdateType() != UpdateTopicRecord.UpdateType.VALUE) {
                records.removeFirst();
                records.addFirst(new UpdateTopicRecord(
                    valueOrigin(),
                    topicKey.getStoreId(),
                    topicKey.getTopicId(),
                    UpdateTopicRecord.UpdateType.VALUE,
                    IBYTES_EVENT_DATA_TYPE.toBytes(firstEvent.get())));
            }

            for (final UpdateTopicRecord record : records) {
                // Each record is rewritten with the add record's current key before logging.
                log.accept(record.withTopicKey(topicKey));
            }
        }
        else if (event() != null) {
            final TopicKey topicKey = getAddRecord().getKey();
            log.accept(new UpdateTopicRecord(valueOrigin(), topicKey.getStoreId(), topicKey.getTopicId(),
                UpdateTopicRecord.UpdateType.VALUE, IBYTES_EVENT_DATA_TYPE.toBytes(event())));
        }
    }

    public RangeQueryResult query(RangeQueryParameters parameters) {
        // The storage is queried through a view typed by the specification's time series value
        // data type.
        DataType<?> valueDataType = getSpecification().getTimeSeriesValueDataType();
        return timeSeriesStorage.view(valueDataType).query(parameters);
    }
}
