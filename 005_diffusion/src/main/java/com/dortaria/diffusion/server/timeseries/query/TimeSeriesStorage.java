package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

import java.util.List;
import java.util.Optional;

/**
 * The events retained by a time series topic.
 */
public interface TimeSeriesStorage {

    /**
     * The result of appending an event.
     */
    enum AppendResult {
        /** The event was appended. */
        SUCCESS,
        /** The event's sequence was at or below the last one; nothing was appended. */
        DUPLICATE,
        /** The event's timestamp was before the last one's; nothing was appended. */
        INVALID_TIMESTAMP,
        /** The event's sequence was beyond the next one; the retained events were dropped first. */
        SEQUENCE_GAP
    }

    /**
     * Creates storage that retains at most a number of events, and no event older than a
     * duration before the latest.
     *
     * @param maxSize the largest number of events retained
     * @param maxDuration the longest time, in milliseconds, between the latest event and the
     *        oldest retained
     * @return the storage; one that retains nothing if {@code maxSize} is 0
     */
    static TimeSeriesStorage create(long maxSize, long maxDuration) {
        return maxSize == 0L ? new EmptyTimeSeriesStorage() : new TimeSeriesArray(maxSize, maxDuration);
    }

    /**
     * @return the sequence number the next event should have
     */
    long nextSequenceNumber();

    /**
     * Appends an event.
     *
     * @param event the event
     * @return the result
     */
    AppendResult append(TimeSeries.Event<IBytes> event);

    /**
     * @param sequence the sequence number of an original event
     * @return the metadata of the original event, or null if it is not retained
     */
    TimeSeries.EventMetadata getOriginalEventMetadata(long sequence);

    /**
     * @param valueDataType the data type of the values
     * @return a view of the events retained now, for range queries
     */
    TimeSeriesQueryable view(DataType<?> valueDataType);

    /**
     * @return the number of events retained
     */
    int storedEvents();

    /**
     * @return the number of value bytes retained
     */
    long storedBytes();

    /**
     * @return the number of value bytes of the latest event, 0 if none is retained
     */
    int latestEventBytes();

    /**
     * @param timestamp a timestamp
     * @return whether an event with the timestamp may not be appended
     */
    boolean isInvalidTimestamp(long timestamp);

    /**
     * @param sequence a sequence number
     * @return whether an event with the sequence number would be a duplicate
     */
    boolean isDuplicateSequence(long sequence);

    /**
     * @return the events held, in sequence order, with the edits of events no longer held
     */
    List<TimeSeries.Event<IBytes>> events();

    /**
     * Drops the oldest retained events up to the first that is an original event.
     *
     * @return that event, or empty if none is left
     */
    Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent();

    /**
     * @param newMaxSize the largest number of events the copy retains
     * @param newMaxDuration the longest time, in milliseconds, between the latest event and the
     *        oldest the copy retains
     * @return a copy of this storage with new limits, keeping the latest events that fit them
     */
    TimeSeriesStorage copyWith(long newMaxSize, long newMaxDuration);
}
