package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link StreamingTopicEntry} for topics with a defined {@link DataType}.
 * <p>
 * Only the current value is held. Value updates replace it and delta updates are
 * applied to it. When the final update record prepared for the topic is reached,
 * the resulting value is passed on as a single value update and then released.
 */
@NotThreadSafe
final class StreamingValueTopicEntry<T> extends AbstractTopicEntry implements StreamingTopicEntry {

    private final DataType<T> dataType;
    private final TopicMetrics metrics;
    private IBytes value;
    /**
     * Stays -1 until the first value update supplies an origin.
     */
    private byte valueOrigin = -1;

    /**
     * Number of the last update record prepared for this topic. The accumulated
     * value is written out when this record is applied.
     */
    private int finalUpdateRecordNumber;

    /**
     * Number of the last value update record prepared for this topic. Updates
     * before it are skipped.
     */
    private int finalValueUpdateRecordNumber;

    /**
     * Constructor.
     *
     * @param metrics the metrics for this topic
     * @param addRecord the add topic record
     * @param specification the topic specification
     * @param dataType the data type
     * @throws PersistenceException if the entry cannot be created
     */
    StreamingValueTopicEntry(TopicMetrics metrics, AddTopicRecord addRecord,
        InternalTopicSpecification<?> specification, DataType<T> dataType)
        throws PersistenceException {
        super(addRecord, specification);
        this.dataType = dataType;
        this.metrics = metrics;
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record, int recordNumber, PersistenceRecordHandler handler)
        throws PersistenceException {

        // A later value update replaces everything before it, so earlier records are skipped
        // without being decoded. This only holds if prepareUpdate has already seen every record
        // for the topic.
        if (recordNumber < finalValueUpdateRecordNumber) {
            return;
        }

        // Sizes are taken before and after so metrics get only the change. For example, a 100 byte
        // value replaced by 120 bytes adds 20. A flush then subtracts 120.
        int oldSize = currentSize();

        applyUpdate(record);

        // Only the last prepared record writes the value out. Clearing it afterwards releases the
        // bytes and lets the metric fall back by their size.
        if (recordNumber == finalUpdateRecordNumber && value != null) {
            AddTopicRecord addRecord = getAddRecord();
            handler.accept(
                new UpdateTopicRecord(valueOrigin, addRecord.getStoreId(), addRecord.getTopicId(),
                    UpdateTopicRecord.UpdateType.VALUE, value));
            value = null;
        }

        metrics.addPersistenceBytes(currentSize() - oldSize);
    }

    private void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        IBytes data = record.getData();
        byte origin = record.origin();
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            value = data;
            valueOrigin = origin;
        }
        else {
            // A delta needs a base value. One arriving before any value update, or after the value
            // has been flushed, is rejected.
            if (value == null) {
                throw new PersistenceException(
                    "Delta [" + record + "] without value for topic [" + getAddRecord() + "]");
            }

            DeltaType<Bytes, BinaryDelta> deltaType = dataType.serializedBinaryDeltaType();
            BinaryDelta binaryDelta = deltaType.readDelta(data);
            value = IBytes.toIBytes(deltaType.apply(value, binaryDelta));
        }
    }

    /**
     * Every record must pass through here, in increasing number order, before any applyUpdate. The
     * last call sets the flush point. If nothing is prepared, both numbers stay 0.
     */
    @Override
    public void prepareUpdate(UpdateTopicRecord record, int recordNumber) {
        if (record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            finalValueUpdateRecordNumber = recordNumber;
        }
        finalUpdateRecordNumber = recordNumber;
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        // The held size is subtracted before the value is cleared, so this topic's metric returns
        // to zero.
        metrics.addPersistenceBytes(-currentSize());
        value = null;
    }

    private int currentSize() {
        return value == null ? 0 : value.length();
    }
}
