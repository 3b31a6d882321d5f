package com.dortaria.diffusion.queues;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A non-blocking queue that wakes up a selector.
 * <p>
 * It does not lock when putting things into the queue - it is non-blocking.
 * <p>
 * It does not block when empty - it is non-blocking.
 * <p>
 * It wakes up the selector whenever a message is added.
 */
public class SelectorQueue<E>
{

    /**
     * The queue;
     */
    private Queue<E> theQueue = new ConcurrentLinkedQueue<E>();
    
    /**
     * The queue owner (wakes up the selector).
     */
    private SelectorQueueOwner theOwner;
    
    /**
     * Creates a selector queue.
     * @param anOwner the queue owner
     */
    public SelectorQueue(SelectorQueueOwner anOwner)
    {
        theOwner = anOwner;
    }

    /**
     * Adds a message.
     * @param aMessage the message to add.
     * @return true if it was added, false if not (i.e. message is null)
     */
    public boolean offer (E aMessage)
    {
        // Null is refused before offering because ConcurrentLinkedQueue rejects null elements. The
        // owner is woken only after the element is queued, so the woken selector can poll it.
        if ((aMessage != null) && theQueue.offer(aMessage))
        {
            theOwner.wakeUpSelector();
            return true;
        }
        return false;
    }
    
    /**
     * Retrieves the next object from the queue, returning null if none is
     * available.
     * @return the next object, or null.
     */
    public E poll()
    {
        // Never blocks; returns null when empty.
        return theQueue.poll();
    }
    
    /**
     * Clears the queue.
     */
    public void clear()
    {
        theQueue.clear();
    }
}
