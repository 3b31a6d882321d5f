package com.dortaria.diffusion.collections;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * An expandable long array.
 */
@NotThreadSafe
public final class ExpandableLongArray {

    private static final int INITIAL_CAPACITY = 256;

    private long[] values;

    /**
     * Constructor.
     */
    public ExpandableLongArray() {
        this(INITIAL_CAPACITY);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity The initial capacity to use
     */
    public ExpandableLongArray(final int initialCapacity) {
        // A capacity of zero is allowed, and the first set then grows straight to i + 1. A
        // negative capacity throws NegativeArraySizeException.
        this.values = new long[initialCapacity];
    }

    /**
     * Expand the array to the minimum capacity.
     *
     * @param minCapacity The minimum capacity.
     */
    public void ensureCapacity(final int minCapacity) {
        int oldCapacity = values.length;
        // A minCapacity of zero or less never grows the array.
        if (minCapacity - oldCapacity > 0) {
            grow(minCapacity, oldCapacity);
        }
    }

    private void grow(final int minCapacity, final int oldCapacity) {
        // Grows by half, so 256 becomes 384. If that is still too small, the array grows straight
        // to minCapacity: set(1000) on 256 gives 1001.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }
        values =  Arrays.copyOf(values, newCapacity);
    }

    /**
     * Set a long value.
     *
     * @param i The index.
     * @param v The value.
     */
    public void set(final int i, final long v) {
        // Writing past the end grows the array. A negative index, or Integer.MAX_VALUE, where i +
        // 1 overflows, does not grow it and then throws ArrayIndexOutOfBoundsException.
        ensureCapacity(i + 1);
        this.values[i] = v;
    }

    /**
     * Get a long value.
     *
     * @param i The index.
     * @return The value. Returns 0 if no value has been set.
     */
    public long get(final int i) {
        // Any index outside the array, negative included, reads as 0 rather than throwing, so
        // unset slots and never-grown positions both read as 0.
        return i >= 0L && i < values.length ? values[i] : 0L;
    }

    /**
     * Get an long value and add a value to it.
     *
     * @param i The index
     * @param v The value to add.
     * @return The old value.
     */
    public long getAndAdd(final int i, final long v) {
        // Read and write are separate steps with no locking, and the sum wraps on long overflow.
        final long result = get(i);
        set(i, result + v);
        return result;
    }

    /**
     * Get an long value and increment it.
     *
     * @param i The index
     * @return The old value.
     */
    public long getAndIncrement(final int i) {
        return getAndAdd(i, 1L);
    }

    /**
     * Get an long value and decrement it.
     *
     * @param i The index
     * @return The old value.
     */
    public long getAndDecrement(final int i) {
        return getAndAdd(i, -1L);
    }

}
