package com.dortaria.diffusion.io.nio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Counter that is incremented for each selection key queued for processing and
 * decremented once selection key processing is complete.
 * </p>
 *
 */
public class SelectorKeyCounter {

    /**
     * Atomic, so concurrent inc and dec calls do not lose counts.
     */
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * The current value of the counter.
     *
     * @return The current value of the counter
     */
    int get() {
      return counter.get();
    }

    /**
     * Increment the counter.
     */
    void inc() {
        counter.getAndIncrement();
    }

    /**
     * Decrement the counter.
     */
    void dec() {
        // There is no lower bound: more dec than inc calls give a negative value.
        counter.getAndDecrement();
    }

}
