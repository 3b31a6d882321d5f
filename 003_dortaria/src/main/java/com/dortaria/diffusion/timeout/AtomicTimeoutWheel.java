package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.util.queues.Util;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wheel where timeouts are managed based upon given time source.
 */
public class AtomicTimeoutWheel<E> implements TimeoutWheel<E> {

    private final AtomicReferenceArray<E> buffer;
    private final TimeSource timeSource;
    private final int size;
    private volatile long tail;

    /**
     * Constructs a time out wheel with the given capacity, rounded up to a
     * power of two, and time source.
     * @param timeSource to read time from
     * @param size of the wheel
     */
    public AtomicTimeoutWheel(TimeSource timeSource, int size) {
        this.timeSource = timeSource;
        // getIndex masks with size - 1, which works only because the size is a power of two.
        this.size = Util.findNextPowerOfTwo(size);
        this.tail = timeSource.currentTimeMillis();
        this.buffer = new AtomicReferenceArray<E>(this.size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cancellable add(long timeout, E element) {
        long i = timeSource.currentTimeMillis() + timeout;
        // If probing reaches the slot just behind tail, every slot from the target up to it is
        // taken, so the add fails instead of wrapping.
        int t = getIndex(tail - 1);
        while (true) {
            int index = getIndex(i);
            if (index == t) {
                throw new TimeoutWheelOverflowException("Insufficient storage for " + element);
            } else if (buffer.compareAndSet(index, null, element)) {
                return new BufferCancellable(index, element);
            } else {
                i++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drain(Drainer<E> drainer) {
        drain(timeSource.currentTimeMillis(), drainer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drain(long time, Drainer<E> drainer) {
        E element;
        for (long i = tail; i < time; ++i) {
            int index = getIndex(i);
            // getAndSet clears each slot as it is read, so a stored element reaches the drainer at
            // most once.
            if ((element = buffer.getAndSet(index, null)) != null) {
                drainer.apply(element);
            }
        }
        tail = time;
    }

    private int getIndex(long value) {
        // Masking keeps the index in 0..size-1 even for negative values; with 8 slots, 13 maps to
        // 5.
        return (int) (value & (size - 1));
    }

    private class BufferCancellable implements Cancellable {

        private final int i;
        private final E element;

        /**
         * Constructs cancellable with the given index and the element stored there.
         * @param i index to store Cancellable at.
         * @param element stored at the index.
         */
        public BufferCancellable(int i, E element) {
            this.i = i;
            this.element = element;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cancel() {
            buffer.compareAndSet(i, element, null);
        }
    }
}
