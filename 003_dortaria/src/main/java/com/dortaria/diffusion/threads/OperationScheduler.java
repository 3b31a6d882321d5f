package com.dortaria.diffusion.threads;

import java.util.Collection;

/**
 * Schedule an operation for execution for a Collection of data.
 *
 * The minimum requirement is that the scheduler does not reorder the
 * data within the collection, or try to execute the operations in parallel
 * for a single item of data.
 *
 * In particular, it is a requirement that an Operation returning false
 * does not subsequently get applied to another item in the group.
 *
 */
public interface OperationScheduler {

    /**
     * Handle an operation for one or more pieces of data.
     *
     * @param <T>
     *            the data type to operate on.
     */
    interface Operation<T> {

        /**
         * Executes the given operation.
         *
         * @param item
         *            the data for the operation.
         * @return true if we can operate on further items.
         */
        boolean execute(T item);
    }

    /**
     * Schedules the operation to process the items.
     *
     * @param items
     *            the collection of items for the operation.
     * @param operation
     *            the operation to execute.
     * @param <T>
     *            the data type to operate on.
     */
     <T> void schedule(Collection<T> items, Operation<T> operation);
}
