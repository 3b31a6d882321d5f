/*
 * Counts started but unfinished operations in one atomic integer, so increments and decrements
 * made concurrently from different threads are not lost.
 */
package com.dortaria.diffusion.flowcontrol;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link PendingOperations}.
 */
@ThreadSafe
public final class PendingOperationsImpl implements PendingOperations {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public void increment() {
        count.incrementAndGet();
    }

    @Override
    public void decrement() {
        // Not floored at zero; an unmatched decrement makes the count negative.
        count.decrementAndGet();
    }

    @Override
    public int getCount() {
        return count.get();
    }
}
