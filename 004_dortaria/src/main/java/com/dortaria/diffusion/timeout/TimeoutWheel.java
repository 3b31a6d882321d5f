package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * A TimeoutWheel is a data structure specialised for timing out a large number of tasks.
 * 
 * Tasks can be added to the wheel with a timeout which highlights the number
 * of milliseconds before the task will timeout.  Event when a task has timed-out, for example expired,
 * it may still be cancelled using {@link Cancellable#cancel()}.
 * 
 * The TimeoutWheel only guarantees that it will attempt to expire the task within a certain granularity.  
 * The task will be attempted to be expired on the next run after the time has passed, the TimeoutWheel makes
 * no guarantees about precisely when after the deadline the task will be expired.
 * 
 * @param <E> element to time out
 */
public interface TimeoutWheel<E> {

    /**
     * Add an element to be timed out.
     * 
     * @param timeout the timeout to wait in milliseconds
     * @param element the element to expire after the timeout
     * @return a cancellable event indicating that the element may be cancelled
     * @throws TimeoutWheelOverflowException if there is no room for the element
     */
    Cancellable add(long timeout, E element) throws TimeoutWheelOverflowException;

    /**
     * Drain the all elements that timed out.
     * 
     * @param drainer the action to perform with each element in the TimeoutWheel that has timed-out
     */
    void drain(Drainer<E> drainer);

    /**
     * Drain the all elements that timed out.
     * 
     * @param time the time to check timeouts
     * @param drainer the action to perform with each element in the TimeoutWheel that has timed-out
     */
    void drain(long time, Drainer<E> drainer);
    
    /**
     * A drainer used to take an action on each element in the TimeoutWheel that has timed-out.
     *
     * @param <E> internal element type on which the drainer operates
     */
    public interface Drainer<E> {

        /**
         * Implement this method to perform an action when an element in the TimeoutWheel has timed-out.
         * 
         * @param element the timed-out element in the drained TimeoutWheel
         */
        void apply(E element);
    }

    /**
     * Thrown when a task is attempted to be added to an full TimeoutWheel.
     */
    public static class TimeoutWheelOverflowException extends UncheckedDiffusionException {
        /**
         * The serial version is fixed so that serialised instances stay readable while the class
         * shape is unchanged.
         */
        private static final long serialVersionUID = -2598290736241755567L;
        /**
         * @param message the detail message
         * @param cause the cause
         */
        public TimeoutWheelOverflowException(String message, Throwable cause) {
            // Unchecked, so callers of add are not forced to catch it even though add declares it.
            super(message, cause);
        }

        /**
         * @param message the detail message
         */
        public TimeoutWheelOverflowException(String message) {
            // Used when the wheel has no free bucket and there is no underlying cause to attach.
            super(message);
        }
   }
}
