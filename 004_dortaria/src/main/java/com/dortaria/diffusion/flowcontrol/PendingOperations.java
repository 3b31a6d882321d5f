package com.dortaria.diffusion.flowcontrol;

/**
 * Counts operations that have been started and not yet completed, so that
 * flow control can take them into account.
 */
public interface PendingOperations {

    /**
     * Count an operation as started.
     */
    void increment();

    /**
     * Count an operation as completed.
     */
    void decrement();

    /**
     * @return the number of pending operations
     */
    int getCount();
}
