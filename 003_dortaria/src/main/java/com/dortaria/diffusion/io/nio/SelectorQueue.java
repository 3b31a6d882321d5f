package com.dortaria.diffusion.io.nio;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is a light weight queue to facilitate communication
 * between threads and one or more Selectors. A background
 * selector will wake-up on entry to the queue and then
 * remove elements from the queue and execute them.
 */
public class SelectorQueue<E> {

    /** Holder of queue requests. */
    private Queue<E> theQueue = new ConcurrentLinkedQueue<E>();

    /** Wake up of the Selector when entries appear on the queue. */
    private SelectorQueueOwner theOwner;

    /**
     * Construct queue attached to an owner.
     *
     * @param owner Owner whose selector is woken up on queue entry
     */
    public SelectorQueue(SelectorQueueOwner owner) {
        theOwner = owner;
    }

    /**
     * Add a new queue request.
     *
     * @param object The request
     * @return True if successful.
     */
    public boolean offer(E object) {
        // Add to the queue
        if ((object != null) && theQueue.offer(object)) {
            // Wake the selector only after the entry is queued, so its next drain sees it. A null
            // request is refused without waking anything.
            theOwner.wakeUpSelector();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the next queue request.
     *
     * @return The request
     */
    public E poll() {
        return theQueue.poll();
    }

    /**
     * Clear the queue.
     */
    public void clear() {
        // Requests dropped here are never executed.
        theQueue.clear();
    }
}
