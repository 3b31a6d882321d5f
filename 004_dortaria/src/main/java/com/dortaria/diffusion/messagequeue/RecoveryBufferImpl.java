package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.function.Consumer;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link RecoveryBuffer}.
 */
@NotThreadSafe
public final class RecoveryBufferImpl implements RecoveryBuffer {

    /** The message buffer. */
    private final Message[] messages;

    /** The next position in the buffer to insert a message. */
    private int tail;

    /** The number of queued messages. */
    private volatile int size;
    /**
     * Written only through lazySet by the owning thread, so other threads can read size without
     * locking.
     */
    private static final AtomicIntegerFieldUpdater<RecoveryBufferImpl> SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(RecoveryBufferImpl.class, "size");

    /** Whether we're expecting the caller to send a call to flush(long). */
    private boolean expectingFlush = false;

    /** The start of the index ring buffer. */
    private int timesHead;

    /** The end of the index ring buffer. */
    private int timesTail;

    /** The historical index of message buffer indices with associated times. */
    private final long[] times;

    /** The historical index of message buffer indices with associated times. */
    private final int[] indexes;

    /** Number of low-order bits dropped from timestamps. */
    private static final int TIMESTAMP_ROUNDING = Integer.getInteger(
        "diffusion.recoveryqueue.timestamp_rounding",
        10);

    /**
     * Creates a new message buffer. The capacities will be rounded to the next power of 2. They can be of different
     * sizes to allow time windows that are shorter than the message limit, or vice versa.
     *
     * @param capacity      The minimum number of messages to keep
     * @param timeLimit     The minimum number of timestamps to record
     */
    public RecoveryBufferImpl(int capacity, int timeLimit) {
        // Lengths must be powers of two because mask() wraps indexes with a bit mask.
        messages = new Message[DiffusionMath.findNextPowerOfTwo(capacity)];
        int lengthTimes = DiffusionMath.findNextPowerOfTwo(timeLimit);
        times = new long[lengthTimes];
        indexes = new int[lengthTimes];
        // -1 marks an empty time slot; markTime and flush treat any index >= 0 as a live mark.
        Arrays.fill(indexes, -1);
    }

    @Override
    public void put(Message message) {
        messages[tail] = message;
        tail = messagesMask(tail + 1);

        // Once full, size stays at the array length and each put overwrites the oldest message.
        if (size < messages.length) {
            setSize(size + 1);
        } else {
            // The buffer is full, so the oldest message was overwritten; drop any time marks pointing at it.
            while (indexes[timesHead] == tail) {
                indexes[timesHead] = -1;
                timesHead = indexMask(timesHead + 1);
            }
        }
    }

    @Override
    public boolean recover(int position, Consumer<Message> sendFunction) {
        // position counts the most recent messages to resend, so it can never exceed the number
        // held.
        if (position < 0 || position > size) {
            return false;
        }

        // Sends newest first; for example, with tail 5 and position 2, index 4 is sent and then
        // index 3.
        for (int i = 1; i <= position; ++i) {
            sendFunction.accept(messages[messagesMask(tail - i)]);
        }

        return true;
    }

    @Override
    public boolean canRecover(int position) {
        // The same bounds as recover.
        return position >= 0 && position <= size;
    }

    @Override
    public void clear() {
        Arrays.fill(messages, null);
        setSize(0);
        Arrays.fill(indexes, -1);
        timesHead = 0;
        timesTail = 0;
    }

    @Override
    public boolean markTime(long timestamp) {
        if (size <= 0) {
            return false;
        }

        int h = timesHead;
        int t = timesTail;
        int firstIndex = indexes[h];
        long roundedTimestamp = roundTimestamp(timestamp);
        // A live head index means at least one mark exists, so the newest mark can be inspected.
        if (firstIndex >= 0) {
            int indexLast = indexMask(t - 1);
            if (indexes[indexLast] == tail) {
                // There was no traffic since the last mark
                return ensureFlushScheduled();
            } else if (times[indexLast] == roundedTimestamp) {
                indexes[indexLast] = tail;
                return ensureFlushScheduled();
            }
        }

        timesTail = indexMask(t + 1);
        times[t] = roundedTimestamp;
        indexes[t] = tail;

        // The time ring was full and its oldest entry has just been overwritten, so the messages
        // before that mark are dropped and the head moves on.
        if (h == t && firstIndex >= 0) {
            removeElements(firstIndex);
            timesHead = timesTail;
        }

        return ensureFlushScheduled();
    }

    /**
     * Checks the expectingFlush flag and sets to true.
     * @return true if there wasn't previously a flush scheduled, false otherwise, i.e. inverse of
     * previous state.
     */
    private boolean ensureFlushScheduled() {
        boolean wasExpectingFlush = expectingFlush;
        expectingFlush = true;
        return !wasExpectingFlush;
    }

    @Override
    public boolean flush(long m) {
        if (indexes[timesHead] < 0) {
            // Nothing has been added to the timed history
            expectingFlush = false;
            return false;
        }

        int i = timesTail;
        long t = roundTimestamp(m);
        // Walks marks from newest to oldest and stops at the newest one at or before the rounded
        // time.
        do {
            int prev = i;
            i = indexMask(i - 1);
            if (times[i] <= t) {
                // Found a position to flush to
                removeElements(indexes[i]);
                if (timesHead < prev) {
                    Arrays.fill(indexes, timesHead, prev, -1);
                } else {
                    Arrays.fill(indexes, timesHead, indexes.length, -1);
                    Arrays.fill(indexes, 0, prev, -1);
                }
                timesHead = prev;
                // A further flush is needed only if a mark remains after the one flushed to.
                boolean needsFlush = indexes[prev] >= 0;
                expectingFlush = needsFlush;
                return needsFlush;
            }
        } while (i != timesHead);

        // No mark is old enough yet, so the caller must try again later.
        expectingFlush = true;
        return true;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Timestamps are rounded down to a power of two to avoid losing precision due to measurement errors and this avoids
     * generating too many entries for the same fast event stream. This also means that not much space is needed for the
     * time ring buffer.
     */
    private static long roundTimestamp(long timeStamp) {
        // With the default of 10 bits, times share windows of 1024 units; for example 5000 and
        // 5119 both give 4, and 5120 gives 5.
        return timeStamp >> TIMESTAMP_ROUNDING;
    }

    private void removeElements(int messagesTail) {
        // The head is derived from tail and size; for example, with length 8, tail 2 and size 5,
        // the head is (2 - 5) & 7 = 5.
        int messagesHead = messagesMask(tail - size);
        final int newSize;

        if (messagesHead < messagesTail) {
            Arrays.fill(messages, messagesHead, messagesTail, null);
            newSize = size - (messagesTail - messagesHead);
        } else if (messagesHead > messagesTail) {
            int l = messages.length;
            Arrays.fill(messages, messagesHead, l, null);
            Arrays.fill(messages, 0, messagesTail, null);
            // Wrapped case: with length 8, head 6, messagesTail 2 and size 5, slots 6..7 and 0..1
            // are cleared and the new size is 5 - 2 - 2 = 1.
            newSize = size - (l - messagesHead) - messagesTail;
        } else {
            Arrays.fill(messages, null);
            newSize = 0;
        }

        setSize(newSize);
    }

    private int messagesMask(int p) {
        return mask(p, messages.length);
    }

    private int indexMask(int p) {
        return mask(p, times.length);
    }

    /**
     * Negative offsets wrap too; for example, with capacity 8, -1 & 7 = 7, which recover() and
     * removeElements rely on.
     */
    private static int mask(int p, int capacity) {
        // Use of power of 2 for array lengths means that bit-masking is very efficient.
        return (p) & (capacity - 1);
    }

    /**
     * Sets the un-synchronized value of size.
     *
     * @param newSize the new size
     */
    private void setSize(int newSize) {
        SIZE_UPDATER.lazySet(this, newSize);
    }
}
