package com.dortaria.diffusion.util.concurrent.threads;

import java.util.Arrays;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * A thread that holds the values of {@link FastThreadLocal}s in an array
 * indexed by slot, so that they are found without hashing.
 * <p>
 * The slots are only used from the thread itself. A null slot is unset.
 */
@NotThreadSafe
public class FastThreadLocalThread extends Thread {

    private Object[] slots = new Object[16];

    /**
     * Constructor.
     *
     * @param runnable the task of the thread
     * @param name the name of the thread
     */
    public FastThreadLocalThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    /**
     * @return the value of a slot, set from the supplier if unset
     */
    Object computeIfAbsent(int slot, Supplier<?> supplier) {
        ensureCapacity(slot);
        Object value = slots[slot];
        if (value == null) {
            value = supplier.get();
            slots[slot] = value;
        }
        return value;
    }

    /**
     * Set the value of a slot; null unsets it.
     */
    void set(int slot, Object value) {
        ensureCapacity(slot);
        slots[slot] = value;
    }

    /**
     * @return the previous value of the slot, null if unset
     */
    Object getAndSet(int slot, Object value) {
        ensureCapacity(slot);
        final Object previous = slots[slot];
        slots[slot] = value;
        return previous;
    }

    private void ensureCapacity(int slot) {
        if (slot >= slots.length) {
            slots = Arrays.copyOf(slots, Math.max(slot + 1, slots.length * 2));
        }
    }
}
