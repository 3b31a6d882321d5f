package com.dortaria.diffusion.sum;

import net.jcip.annotations.NotThreadSafe;

/**
 * A summer of primitive longs which are intended to be added to.
 *
 */
@NotThreadSafe
public final class LongAccumulator {
    private long value = 0L;

    public long getValue() {
        return value;
    }

    /**
     * Throws ArithmeticException once the running sum no longer fits in an int.
     */
    public int getIntValue() {
        return Math.toIntExact(value);
    }

    public void add(long v) {
        value += v;
    }
}
