package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.threads.CacheLinePrePadding;

import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * A recycle pool of non-negative integers
 *
 */
@NotThreadSafe
final class IntegerPool extends CacheLinePrePadding {
    private final int maximum;
    private final Deque<Integer> recycled = new ArrayDeque<>();
    /**
     * Starts at -1 so the first value handed out is 0. It always holds the highest value ever
     * allocated.
     */
    private int peak = -1;

    /**
     * @param maximum
     */
    IntegerPool(int maximum) {
        this.maximum = maximum;
    }

    /**
     * @return the maximum size supported by this pool
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * @return the peak size
     */
    public int getPeak() {
        return peak;
    }

    /**
     * Allocate a new integer
     *
     * @return a new integer value.
     */
    public int allocate() throws PoolExhaustedException {
        // Recycled values are reused before new ones, most recently returned first.
        final Integer poll = recycled.poll();
        if (poll != null) {
            return poll;
        } else if (peak >= maximum) {
            throw new PoolExhaustedException(maximum + " values allocated");
        } else {
            return ++peak;
        }
    }

    /**
     * Recycle an integer value
     *
     * @param returned
     *            to the pool for recycling
     */
    public void recycle(int returned) {
        // There is no range or duplicate check. A value recycled twice is handed out to two
        // callers.
        recycled.push(returned);
    }

    /**
     * an exception indicating the pool is exhausted
     */
    public static final class PoolExhaustedException extends DiffusionRuntimeException {

        private static final long serialVersionUID = 6146619916915400680L;

        /**
         * @param message
         */
        private PoolExhaustedException(String message) {
            super(message);
        }
    }
}
