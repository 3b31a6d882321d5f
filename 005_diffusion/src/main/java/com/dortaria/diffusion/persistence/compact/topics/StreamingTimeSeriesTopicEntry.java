package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of time series topic that does not store history, but traverses history in order to produce a
 * single in-order stream
 */
@NotThreadSafe
final class StreamingTimeSeriesTopicEntry extends HasEventTopicEntry implements StreamingTopicEntry {
    private final TopicMetrics metrics;
    private final long maxSize;
    private final long maxDuration;

    /**
     * -1 means no update has been seen yet for this topic.
     */
    private int firstUpdateRecordNumber = -1;
    private int totalUpdates;
    private int currentUpdates;
    private long finalTimestamp;
    private boolean hasStreamedValue;
    /**
     * -1 means there is no sequence to compare against, so the next event is always treated as
     * SUCCESS.
     */
    private long previousSequence = -1;

    /**
     * Read once when the class loads. When true, out-of-order timestamps are never reported as
     * INVALID_TIMESTAMP.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.storage.timeseries.accept_invalid_timestamps");

    StreamingTimeSeriesTopicEntry(
        TopicMetrics metrics,
        AddTopicRecord topicRecord,
        InternalTopicSpecification<?> topicSpecification,
        long maxSize,
        long maxDuration)
        throws PersistenceException {
        super(topicRecord, topicSpecification);
        this.metrics = metrics;
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    @Override
    public void prepareUpdate(UpdateTopicRecord updateTopicRecord, int recordNumber) throws PersistenceException {
        // Track first update record number to avoid updates being unnecessarily applied (and decoded) when reapplied
        // in the second pass
        if (firstUpdateRecordNumber == -1) {
            firstUpdateRecordNumber = recordNumber;
        }

        TimeSeries.Event<IBytes> previous = event();
        int previousSize = currentSize();
        applyUpdateInternal(updateTopicRecord);
        // Metrics track the change in the size of the held value, so pass 1 and pass 2 each report
        // their own growth.
        metrics.addPersistenceBytes(currentSize() - previousSize);
        TimeSeries.Event<IBytes> newEvent = event();
        switch (appendResult(previous, newEvent)) {
            // Pass 1 counts invalid timestamps so that the totals of both passes agree. Pass 2
            // then throws on the same record.
            case INVALID_TIMESTAMP:
            case SEQUENCE_GAP:
            case SUCCESS:
                // Record the topic update so we know when all updates have been seen.
                totalUpdates++;
                // The timestamp of the last counted event anchors the retention window used in
                // pass 2.
                finalTimestamp = newEvent.timestamp();
                previousSequence = newEvent.sequence();
                break;
            case DUPLICATE:
                // Don't record the topic update.
                break;
            default:
                throw new PersistenceException("Unexpected AppendResult");
        }
    }

    @Override
    public void applyUpdate(UpdateTopicRecord updateTopicRecord, int recordNumber, PersistenceRecordHandler handler)
        throws PersistenceException {
        // Skip records before the first update of this topic, and any once all updates have been handled.
        if (recordNumber < firstUpdateRecordNumber || currentUpdates == totalUpdates) {
            return;
        }

        // Measured before any reset, so the metric change below also accounts for discarding the
        // value left over from pass 1.
        int previousSize = currentSize();
        // The first counted update in pass 2 discards pass 1 state, so deltas are replayed from
        // the start of this topic's history.
        if (currentUpdates == 0) {
            previousSequence = -1;
            reset();
        }
        TimeSeries.Event<IBytes> previous = event();
        applyUpdateInternal(updateTopicRecord);
        TimeSeries.Event<IBytes> newEvent = event();
        switch (appendResult(previous, newEvent)) {
            case INVALID_TIMESTAMP:
                throw new PersistenceException(
                    "Record ["
                        + updateTopicRecord
                        + "] has invalid timestamp for time series topic ["
                        + getAddRecord()
                        + "]");
            case SEQUENCE_GAP:
            case SUCCESS:
                if (isRetainedEvent()) {
                    // Only stream out the update if it is a retained event; expired events are omitted.
                    streamUpdate(updateTopicRecord, handler);
                }
                // Duplicates do not advance currentUpdates, matching pass 1, which did not count
                // them either; otherwise the end condition would never be met.
                previousSequence = newEvent.sequence();
                // Record that we have handled this update.
                currentUpdates++;

                if (currentUpdates == totalUpdates) {
                    // At the end of processing indicate no state is in memory.
                    reset();
                }
                break;
            case DUPLICATE:
                // Don't record the topic update.
                break;
            default:
                throw new PersistenceException("Unknown AppendResult");
        }
        metrics.addPersistenceBytes(currentSize() - previousSize);
    }

    private void streamUpdate(UpdateTopicRecord updateTopicRecord, PersistenceRecordHandler handler)
        throws PersistenceException {
        // Deltas are forwarded as is only once a value has been written. A synthesised value
        // carries the origin of the most recent VALUE update.
        if (hasStreamedValue || updateTopicRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            handler.accept(updateTopicRecord.withTopicKey(getAddRecord().getKey()));
        } else {
            // We have not streamed a value yet, and this update is actually a delta, so write a value update
            // to make sure the consuming store has an initial value.
            TopicKey topicKey = getAddRecord().getKey();
            handler.accept(new UpdateTopicRecord(
                valueOrigin(),
                topicKey.getStoreId(),
                topicKey.getTopicId(),
                UpdateTopicRecord.UpdateType.VALUE,
                IBYTES_EVENT_DATA_TYPE.toBytes(event())));
        }
        hasStreamedValue = true;
    }

    @Override
    public void markRemoved() {
        // The held bytes must be subtracted before the event is cleared, otherwise currentSize
        // would read 0.
        metrics.addPersistenceBytes(-currentSize());
        super.markRemoved();
    }

    /**
     * Duplicates are checked before timestamps, so a replayed older event is never reported as
     * invalid. The timestamp check is skipped when the previous timestamp is 0 or less. For
     * example, with previousSequence 4, sequence 3 gives DUPLICATE, 5 gives SUCCESS and 7 gives
     * SEQUENCE_GAP.
     */
    private TimeSeriesStorage.AppendResult appendResult(
        TimeSeries.Event<IBytes> previousEvent,
        TimeSeries.Event<IBytes> newEvent) {
        // No previous sequence to compare against
        if (previousSequence == -1) {
            return TimeSeriesStorage.AppendResult.SUCCESS;
        }

        long expectedNextSequence = previousSequence + 1;
        if (newEvent.sequence() < expectedNextSequence) {
            return TimeSeriesStorage.AppendResult.DUPLICATE;
        }
        if (!ACCEPT_INVALID_TIMESTAMPS
            && previousEvent.timestamp() > 0
            && previousEvent.timestamp() > newEvent.timestamp()) {
            return TimeSeriesStorage.AppendResult.INVALID_TIMESTAMP;
        }
        if (newEvent.sequence() > expectedNextSequence) {
            return TimeSeriesStorage.AppendResult.SEQUENCE_GAP;
        }
        return TimeSeriesStorage.AppendResult.SUCCESS;
    }

    /**
     * An event is retained only if it is among the last maxSize counted events and within
     * maxDuration of finalTimestamp. For example, with totalUpdates 12 and maxSize 10, the events
     * handled when currentUpdates is 0 or 1 are dropped, because 12 and 11 exceed 10. The latest
     * event is kept with a maxSize of 0 too: it is the topic's value and gives the next sequence.
     */
    private boolean isRetainedEvent() {
        if (totalUpdates - currentUpdates > Math.max(maxSize, 1)) {
            return false;
        }

        // For example, finalTimestamp -5 with maxDuration Long.MAX_VALUE wraps r to Long.MAX_VALUE
        // - 3, which is above finalTimestamp, so the minimum becomes Long.MIN_VALUE.
        final long r = finalTimestamp - maxDuration;
        // Handle underflow
        final long minTimestamp = r > finalTimestamp ? Long.MIN_VALUE : r;
        return event().timestamp() >= minTimestamp;
    }

    /**
     * Counts only the event value's bytes, and is 0 when no event is held.
     */
    private int currentSize() {
        TimeSeries.Event<IBytes> event = event();
        if (event == null) {
            return 0;
        }
        return event.value().length();
    }
}
