package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wheel for timing things out.
 *
 * Each element is added with a timeout and placed in the bucket for its
 * deadline. Draining the wheel passes every element whose deadline has been
 * reached to a drainer. Cancelling an element removes it from its bucket.
 *
 * Elements are added without locking, using compare-and-set on the buckets.
 *
 * @param <E> the type of element held by the timeout wheel.
 */
@ThreadSafe
public final class AtomicTimeoutWheel<E> implements TimeoutWheel<E> {
    private final static String ATW_DEBUG = "diffusion.atw.debug";

    private static final boolean ENABLED_DEBUG_LOGGING =
            Boolean.getBoolean(ATW_DEBUG);
    private final static Logger LOG = LoggerFactory.getLogger(AtomicTimeoutWheel.class);
    private final AtomicReferenceArray<E> buffer;
    private final int size;
    private volatile long tail;

    /**
     * Constructor.
     *
     * @param size the number of buckets in the wheel, this is a lower bound
     *             and actual size will be rounded to a power of 2.
     */
    public AtomicTimeoutWheel(int size) {
        // Rounding up lets getIndex use a bit mask instead of a modulus; a request for 1000
        // buckets gives 1024.
        this.size = DiffusionMath.findNextPowerOfTwo(size);
        // The tail starts at construction time, so the first drain sweeps only the milliseconds
        // since then.
        tail = SystemTime.currentTimeMillis();
        buffer = new AtomicReferenceArray<>(this.size);
    }

    @Override
    public Cancellable add(long timeout, E element) {
        final long originalDeadline = SystemTime.currentTimeMillis() + timeout;
        final long originalTail = tail;

        // Start trying to add the element from the deadline
        long deadline = originalDeadline;

        // Avoiding the wrap around from the tail to the front of the buffer
        final int t = getIndex(tail - 1);

        while (true) {
            final int i = getIndex(deadline);

            // The bucket just behind the tail is never filled; probing that reaches it has come
            // right round the wheel, so no free bucket is left ahead of the tail.
            if (i == t) {
                throw new TimeoutWheelOverflowException("Insufficient storage for " + element +
                        ", originalTail=" + originalTail +
                        ", currentTail=" + tail +
                        ", originalDeadline=" + originalDeadline +
                        ", currentTime=" + SystemTime.currentTimeMillis());
            }

            // Only an empty bucket is claimed. A taken bucket pushes the element one millisecond
            // later, so it may expire a little after its deadline but never before it.
            if (buffer.compareAndSet(i, null, element)) {
                return new BufferCancellable(i, element);
            } else {
                deadline += 1;
            }
        }
    }

    /**
     * Drain any expired timeouts with reference to current system time.
     *
     * @param drainer the action to perform on all expired timeouts.
     */
    @Override
    public void drain(final Drainer<E> drainer) {
        drain(SystemTime.currentTimeMillis(), drainer);
    }
    
    /**
     * Drain any expired timeouts with reference to given system time.
     *
     * @param time the time to cancel elements.
     * @param drainer the action to perform on all expired timeouts.
     */
    @Override
    public void drain(final long time, final Drainer<E> drainer) {
        int nonNullCount = 0;

        // Sweeps each millisecond from the old tail up to, but not including, time. With tail 1000
        // and time 1003, buckets 1000, 1001 and 1002 are drained; if time is not past the tail,
        // nothing is.
        for (long i = tail; i < time; i++) {
            // getAndSet takes and clears the bucket in one step, so an element races a concurrent
            // cancel and reaches the drainer at most once.
            final E element = buffer.getAndSet(getIndex(i), null);

            if (element != null) {
                nonNullCount++;
                drainer.apply(element);
            }
        }
        if (ENABLED_DEBUG_LOGGING) {
            if (LOG.isInfoEnabled()) {
                LOG.info("drain: cancelled " + nonNullCount + " / " + (time - tail) + " elements , tail is now: " + getIndex(time));
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("drain: cancelled " + nonNullCount + " / " + (time - tail) + " elements , tail is now: " + getIndex(time));
        }

        // The tail moves only after the sweep, so adds made during a drain still measure against
        // the old tail.
        tail = time;
    }

    private int getIndex(long value) {
        // Valid only because size is a power of two: with size 8, value 13 maps to bucket 5.
        return (int) (value & (size - 1));
    }

    private class BufferCancellable implements Cancellable {
        private final int i;
        private final E element;

        BufferCancellable(final int i, final E element) {
            this.i = i;
            this.element = element;
        }

        @Override
        public void cancel() {
            // Clears the bucket only if it still holds this element, so cancelling after a drain,
            // or after the bucket has been reused, does nothing.
            buffer.compareAndSet(i, element, null);
        }
    }
}
