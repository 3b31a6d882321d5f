package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A time-stamped digest of time series events. Each event is stored as a
 * timestamp, an author, a value in byte form and an original sequence number.
 * <P>
 * The number of events retained is determined by two controls: maximum number
 * of events, and maximum duration back from the latest timestamp.
 * <p>
 * For example, if maximum number of events held is {@code 1,000,000}, then
 * at most the last {@code 1,000,000} events will be included. These settings
 * are anded.
 * <p>
 * The digest uses a cyclic buffer to store the time series. The buffer can be
 * resized using the {@link #ensureCapacity(int)} method. It is a power of two
 * size. Each event has a sequentially increasing "long sequence number".
 * This is mapped onto the buffer using this formula: <br>
 * {@code arrayIndex = (int)(long)(sequenceIndex & (bufferSize - 1L))}.
 */
@ThreadSafe
final class TimeSeriesArray implements TimeSeriesStorage {
    /**
     * Zero length array for values.
     */
    private static final byte[][] EMPTY_VALUES = new byte[0][];
    private static final long[] EMPTY_LONGS = new long[0];
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Read once when the class loads. When true, isInvalidTimestamp always returns false, so
     * timestamps may go backwards.
     */
    private static final boolean ACCEPT_INVALID_TIMESTAMPS =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.storage.timeseries.accept_invalid_timestamps");

    private final long maxSize;
    private final long maxDuration;

    /**
     * Time series timestamps.
     */
    @GuardedBy("this")
    private long[] timestamps = EMPTY_LONGS;

    /**
     * Time series authors.
     */
    @GuardedBy("this")
    private String[] authors = EMPTY_STRINGS;

    /**
     * Time series values in byte form.
     */
    @GuardedBy("this")
    private byte[][] values = EMPTY_VALUES;

    /**
     * Time series original sequence numbers.
     */
    @GuardedBy("this")
    private long[] originalSequences = EMPTY_LONGS;

    /**
     * Number of events stored.
     */
    @GuardedBy("this")
    private int size = 0;

    /**
     * Count of bytes recorded.
     */
    @GuardedBy("this")
    private long storedBytes = 0;

    /**
     * Last event sequence number.
     */
    @GuardedBy("this")
    private long lastSequence = -1L;

    /**
     * Current mask. This is "arrayLength - 1" where length is a zero offset,
     * power of two value.
     */
    @GuardedBy("this")
    private int mask = 0;

    /**
     * Cache the view. This will not (cannot) change until the data
     * changes. Reset to null when data changes.
     */
    @GuardedBy("this")
    private TimeSeriesArrayView cachedView = null;

    /**
     * Create a time series array.
     *
     * @param maxSize the maximum number of events
     * @param maxDuration the maximum duration back from the latest timestamp
     */
    /* package */ TimeSeriesArray(long maxSize, long maxDuration) {
        this.maxSize = maxSize;
        this.maxDuration = maxDuration;
    }

    @Override
    public synchronized AppendResult append(TimeSeries.Event<IBytes> event) {
        // Check the sequence number.
        final long newSequence = event.sequence();

        // With no event yet, the first event is taken at whatever sequence it carries, with no
        // duplicate or timestamp check.
        if (lastSequence < 0L) {
            // First ever event is appended.
            append(event, newSequence);
            return AppendResult.SUCCESS;
        }
        else {
            final long expectedSequence = lastSequence + 1L;
            // Any sequence at or below the last one is a duplicate. This is checked before the
            // timestamp, so a duplicate is never reported as INVALID_TIMESTAMP.
            if (newSequence < expectedSequence) {
                return AppendResult.DUPLICATE;
            }

            // Check the timestamp
            if (isInvalidTimestamp(event.timestamp())) {
                return AppendResult.INVALID_TIMESTAMP;
            }

            // A gap drops the retained history by resetting the counts only; the array slots are
            // not cleared here.
            if (newSequence > expectedSequence) {
                // Out of sequence append. Reset the historic series and add
                // this new event.
                detachCachedView();
                size = 0;
                storedBytes = 0;

                append(event, newSequence);
                return AppendResult.SEQUENCE_GAP;
            }

            // Append the next sequential event.
            append(event, expectedSequence);
            return AppendResult.SUCCESS;
        }
    }

    /**
     * Get the offset timestamp given a latest timestamp and some duration.
     * <P>
     * If the subtraction overflows, then return {@link Long#MIN_VALUE},
     * effectively indicating that the minimum is the minimum long value.
     *
     * @param latest the latest timestamp
     * @param duration the duration
     *
     * @return the offset timestamp as described above
     */
    private static long offsetTimestamp(long latest, long duration) {
        // For a non-negative duration the subtraction can only wrap upwards. Example: latest
        // Long.MIN_VALUE + 5 with duration 10 wraps to a large positive value, so Long.MIN_VALUE
        // is returned and nothing is old enough to evict.
        final long r = latest - duration;
        return r > latest ? Long.MIN_VALUE: r;
    }

    /**
     * Append an event to this time-series, for a given expected sequence.
     *
     * @param event the event to append
     * @param sequence the sequence (gte 0)
     */
    private void append(TimeSeries.Event<IBytes> event, long sequence) {
        final long minTimestamp = offsetTimestamp(event.timestamp(), maxDuration);
        // Evicts from the oldest retained sequence (sequence - size) towards the newest. Stopping
        // at the first event inside the duration relies on timestamps not decreasing along the
        // sequence.
        for (long s = sequence - size; s < sequence; s++) {
            final int i = mask(s);

            if (timestamps[i] >= minTimestamp) {
                // Once a valid result is found you can stop deleting.
                break;
            }
            deleteEvent(i);
            size--;
        }

        // Grow to meet sequence number
        final int previousSize = size;
        // Below maxSize the buffer grows by one; at maxSize the oldest slot is cleared and size
        // stays. Example: maxSize 3 holding 7, 8 and 9, appending 10 deletes 7. ensureCapacity
        // must run before lastSequence changes, because it takes lastSequence + 1 as its pivot.
        if (previousSize < maxSize) {
            // Resize
            ensureCapacity(previousSize + 1);
            size = previousSize + 1;
        }
        else {
            // Trim the start of the array, so that we can replace the last
            // value
            deleteEvent(mask(sequence - previousSize));
        }

        // Store the content.
        final int index = mask(sequence);
        timestamps[index] = event.timestamp();
        authors[index] = event.author();

        final byte[] bs = event.value().toByteArrayInternal();
        storedBytes += bs.length;
        values[index] = bs;

        // An entry whose original sequence differs from its own sequence is not an original event;
        // getOriginalEventMetadata and trimToFirstNonOrphanedEvent test this.
        originalSequences[index] = event.originalEvent().sequence();

        lastSequence = sequence;
        cachedView = null;
    }

    /**
     * Delete an event from the tail end of the series
     *
     * @param index the index to delete
     */
    private void deleteEvent(int index) {
        // An existing view wraps these arrays. Copying them first keeps that view unchanged when
        // the slot is nulled.
        detachCachedView();

        storedBytes -= values[index].length;
        values[index] = null;
        authors[index] = null;
    }

    /**
     * The cached view of this object is a wrapper to the data in this object,
     * note that any change here will cause transient side-effects for any
     * that observe that object.
     * <p>
     * The only way to resolve this side-effect is to detach and copy any
     * wrapped arrays. This also means that the cached view is detached from
     * any further changes to the source.
     */
    private void detachCachedView() {
        if (cachedView != null) {
            timestamps = Arrays.copyOf(timestamps, values.length);
            originalSequences = Arrays.copyOf(originalSequences, values.length);
            authors = Arrays.copyOf(authors, values.length);
            values = Arrays.copyOf(values, values.length);
            cachedView = null;
        }
    }

    /**
     * Mask a given long to get a sequential array position.
     *
     * @param x the long value to mask
     *
     * @return an array offset, gte zero and less than the array length.
     */
    private int mask(long x) {
        // Correct only while the array length is a power of two. With empty arrays the mask is 0
        // and every sequence maps to index 0.
        return (int)(x & mask);
    }

    @Override
    public synchronized long nextSequenceNumber() {
        return lastSequence + 1L;
    }

    /**
     * Resize the event arrays to at least a minimum capacity, keeping the
     * cyclic order of the stored events.
     *
     * @param minCapacity the minimum acceptable capacity of the array.
     */
    private void ensureCapacity(int minCapacity) {
        // Given min capacity, if we have already exceeded it, then return.
        final int oldCapacity = values.length;
        // Past this point the buffer is full, because append asks for size + 1.
        if (minCapacity <= oldCapacity) {
            return;
        }

        // Set to next value whose value is a power of two.
        final int newCapacity = DiffusionMath.findNextPowerOfTwo(minCapacity);
        // The pivot is the slot the next sequence takes under the old mask; the old contents run
        // cyclically from it, oldest first.
        final int pivot = mask(lastSequence + 1L);

        mask = newCapacity - 1;
        // Both layouts assume the capacity doubles. Example, 4 to 8: with next sequence 10 the
        // pivot is 2 under both masks, so 8 and 9 stay in slots 0-1 and 6 and 7 move to 6-7. With
        // next sequence 6 the new slot is 6, so 4 and 5 move to 4-5 while 2 and 3 stay in 2-3.
        final boolean onTail = pivot == mask(lastSequence + 1L);

        if (onTail) {
            growArrays(oldCapacity, newCapacity, pivot, 0, pivot + oldCapacity);
        }
        else {
            growArrays(oldCapacity, newCapacity, pivot, oldCapacity, pivot);
        }
    }

    private void growArrays(int oldCapacity, int newCapacity, int pivot, int leftStart, int rightStart) {
        final long[] oldTimestamps = timestamps;
        final long[] oldOriginalSequences = originalSequences;
        final String[] oldAuthors = authors;
        final byte[][] oldValues = values;
        allocateNewArrays(newCapacity);
        arraysCopy(oldTimestamps, oldOriginalSequences, oldAuthors, oldValues, 0, leftStart, pivot);
        arraysCopy(oldTimestamps, oldOriginalSequences, oldAuthors, oldValues,
            pivot, rightStart, oldCapacity - pivot);
    }

    /**
     * call allocateNewArrays(newCapacity) before calling this
     * @param oldTimestamps old timestamps
     * @param oldOriginalSequences old sequences
     * @param oldAuthors old authors
     * @param oldValues old values
     * @param srcPos source position to copy from
     * @param destPos destination position to copy to
     * @param length length to copy
     */
    private void arraysCopy(long[] oldTimestamps, long[] oldOriginalSequences,
                            String[] oldAuthors, byte[][] oldValues,
                            int srcPos, int destPos, int length) {
        System.arraycopy(oldTimestamps, srcPos, timestamps, destPos, length);
        System.arraycopy(oldOriginalSequences, srcPos, originalSequences, destPos, length);
        System.arraycopy(oldAuthors, srcPos, authors, destPos, length);
        System.arraycopy(oldValues, srcPos, values, destPos, length);
    }

    private void allocateNewArrays(int newCapacity) {
        timestamps = new long[newCapacity];
        originalSequences = new long[newCapacity];
        authors = new String[newCapacity];
        values = new byte[newCapacity][];
    }

    private void arraysCopy(TimeSeriesArray original, int srcPos, int destPos, int length) {
        synchronized (original) {
            arraysCopy(original.timestamps, original.originalSequences,
                    original.authors, original.values, srcPos, destPos, length);
        }
    }

    @Override
    public synchronized TimeSeriesArrayView view(DataType<?> valueDataType) {
        // The cached view is returned whatever valueDataType is passed, until the data changes.
        final TimeSeriesArrayView result = cachedView;
        if (result != null) {
            return result;
        }

        final TimeSeriesArrayView newView = new TimeSeriesArrayView(
            valueDataType,
            lastSequence,
            size,
            timestamps,
            authors,
            values,
            originalSequences);
        cachedView = newView;

        return newView;
    }

    @Override
    public synchronized TimeSeries.EventMetadata getOriginalEventMetadata(long sequence) {
        // Retained sequences run from lastSequence - size + 1 to lastSequence; with last 9 and
        // size 3 only 7 to 9 qualify.
        if (sequence <= lastSequence - size || sequence > lastSequence) {
            // the history has fallen off already
            return null;
        }
        final int index = mask(sequence);
        if (originalSequences[index] != sequence) {
            return null;
        }
        return new EventMetadataImpl(sequence, timestamps[index], authors[index]);
    }

    @Override
    public synchronized int storedEvents() {
        return size;
    }

    @Override
    public synchronized long storedBytes() {
        return storedBytes;
    }

    @Override
    public synchronized int latestEventBytes() {
        return size == 0 ? 0 : values[mask(lastSequence)].length;
    }

    @Override
    public synchronized boolean isInvalidTimestamp(long timestamp) {
        // Compares against the latest stored timestamp, and an equal timestamp is valid. Empty
        // arrays mean nothing was ever stored, so any timestamp is valid.
        return !ACCEPT_INVALID_TIMESTAMPS && timestamps.length > 0 && timestamp < timestamps[mask(lastSequence)];
    }

    @Override
    public synchronized boolean isDuplicateSequence(long sequence) {
        return lastSequence != -1L && sequence <= lastSequence;
    }

    @Override
    public synchronized List<TimeSeries.Event<IBytes>> events() {
        // Not the cached view: that keeps the value data type of the first query
        return new TimeSeriesArrayView(null, lastSequence, size, timestamps, authors, values, originalSequences).events();
    }

    @Override
    public synchronized Optional<TimeSeries.Event<IBytes>> trimToFirstNonOrphanedEvent() {
        // Drops entries from the oldest end until one is its own original. That event is returned
        // with the same metadata as both original and current, or empty if every entry is dropped.
        for (long seq = lastSequence - size + 1; seq <= lastSequence; ++seq) {
            final int index = mask(seq);
            final long originalSequence = originalSequences[index];
            if (seq == originalSequence) {
                TimeSeries.EventMetadata metadata = new EventMetadataImpl(seq, timestamps[index], authors[index]);
                return Optional.of(EventImpl.createEvent(metadata, metadata, IBytes.toIBytes(values[index])));
            }
            deleteEvent(index);
            size--;
        }
        return Optional.empty();
    }

    @Override
    public synchronized TimeSeriesStorage copyWith(long newMaxSize, long newMaxDuration) {
        // A zero max size keeps no events but keeps the sequence, so appends continue where this
        // storage left off.
        if (newMaxSize == 0L) {
            return new EmptyTimeSeriesStorage(lastSequence);
        }

        final TimeSeriesArray result = new TimeSeriesArray(newMaxSize, newMaxDuration);

        // Locks this, then result. The result is not yet shared, so no other thread holds its
        // lock.
        synchronized (result) {
            result.lastSequence = lastSequence;

            if (size > 0) {
                // The history has content.
                assert(lastSequence >= 0L);

                long minTimestamp = offsetTimestamp(timestamps[mask(lastSequence)], newMaxDuration);
                long limit = Math.min(size, newMaxSize);

                // Find the sequence that would be last correct sequence number inclusive in the view. -- scan backwards.
                int newSize = 0;
                // Counts back from the newest event until the duration or the limit is passed,
                // relying on the same timestamp order as append.
                while (newSize < limit && timestamps[mask(lastSequence - newSize)] >= minTimestamp) {
                    newSize++;
                }

                result.size = newSize; // i.e. size at most limit

                // Resize the result.
                int newCapacity = DiffusionMath.findNextPowerOfTwo(newSize);
                final int oldCapacity = values.length;
                // Holds because newSize is at most size, which never exceeds the current capacity.
                assert newCapacity <= oldCapacity;

                // allocate and copy into the new arrays
                final int oldPivot = mask(nextSequenceNumber());
                result.mask = newCapacity - 1;
                final int newPivot = result.mask(result.lastSequence + 1L);
                result.allocateNewArrays(newCapacity);
                // Both capacities are powers of two, so newPivot is oldPivot reduced to the new
                // capacity; they differ only when oldPivot is at or beyond it.
                assert oldPivot == newPivot || oldPivot >= newCapacity : oldPivot + ", " + newPivot;

                // Without wrap, the kept events end just before newPivot. Wrapped example: old
                // capacity 8, next sequence 14, newSize 3 gives oldPivot 6, new capacity 4 and
                // newPivot 2; 12 and 13 go from old slots 4-5 to new slots 0-1, and 11 goes from
                // old slot 3 to new slot 3.
                if (newSize <= newPivot) {
                    // Copy zero to new MAX
                    result.arraysCopy(this, oldPivot - newSize, newPivot - newSize, newSize);
                }
                else {
                    // Copy the right section
                    result.arraysCopy(this, oldPivot - newPivot, 0, newPivot);

                    // Copy the left section -- assumption that the result is such that
                    // this wraps through the end of the new array.
                    int remaining = newSize - newPivot;
                    int from = (oldPivot == newPivot) ? oldCapacity - remaining : oldPivot - newSize;
                    result.arraysCopy(this, from, newCapacity - remaining, remaining);
                }

                // calculate stored bytes
                int n = 0;
                // Fresh arrays leave unused slots null, so the sum covers only the kept events.
                for (byte[] value: result.values) {
                    if (value != null) {
                        n++;
                        result.storedBytes += value.length;
                    }
                }

                // Assert consistent state -- which is that n == newSize
                assert n == newSize;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return view(null).toString();
    }
}
