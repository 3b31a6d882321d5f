package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Simple time series implementation that has no storage and stores no data.
 * <P>
 * It preserves only the next sequence number.
 */
@ThreadSafe
final class EmptyTimeSeriesStorage implements TimeSeriesStorage {

    @GuardedBy("this")
    private long nextSequenceNumber;

    /**
     * Create an empty time series storage, whose next sequence number is zero.
     */
    EmptyTimeSeriesStorage() {
        // A last sequence of -1 makes the first expected sequence zero.
        this(-1L);
    }

    /**
     * Construct an empty time series storage whose next sequence number is one
     * greater than a given sequence number.
     *
     * @param lastSequence the last sequence number
     */
    EmptyTimeSeriesStorage(long lastSequence) {
        this.nextSequenceNumber = lastSequence + 1;
    }

    @Override
    public synchronized long nextSequenceNumber() {
        return nextSequenceNumber;
    }

    @Override
    public synchronized AppendResult append(TimeSeries.Event<IBytes> event) {
        // The event is discarded; the next sequence follows its sequence, unless it is one already
        // passed. The timestamp is never checked, so every append succeeds.
        nextSequenceNumber = Math.max(nextSequenceNumber, event.sequence() + 1);
        return AppendResult.SUCCESS;
    }

    @Override
    public TimeSeries.EventMetadata getOriginalEventMetadata(long sequence) {
        // No events are held, so there is never metadata to return.
        return null;
    }

    @Override
    public TimeSeriesQueryable view(DataType<?> valueDataType) {
        // Return a view of the empty content.
        return queryParameters -> new RangeQueryResult(valueDataType, 0L, Collections.emptyList());
    }

    @Override
    public int storedEvents() {
        return 0;
    }

    @Override
    public long storedBytes() {
        return 0L;
    }

    @Override
    public int latestEventBytes() {
        return 0;
    }

    @Override
    public boolean isInvalidTimestamp(long timestamp) {
        return false;
    }

    @Override
    public synchronized boolean isDuplicateSequence(long sequence) {
        // Nothing is stored, but a sequence before the next one has been appended already.
        return sequence < nextSequenceNumber;
    }

    @Override
    public List<TimeSeries.Event<IBytes>> events() {
        return Collections.emptyList();
    }

    @Override
    public Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent() {
        return Optional.empty();
    }

    /**
     * Synchronized so the copy starts from a consistent next sequence number.
     */
    @Override
    public synchronized TimeSeriesStorage copyWith(
        long newMaxSize,
        long newMaxDuration) {
        // These are irrelevant to empty storage. The next sequence number is
        // all that matters.
        return new EmptyTimeSeriesStorage(nextSequenceNumber - 1);
    }
}
