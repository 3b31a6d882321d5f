package com.dortaria.diffusion.queues;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A wrapper queue data structure for an underlying queue to allow threads to
 * be notified when an item is added to the queue
 * @param <E> The object contained in the queue
 */
public class NotifyingQueue<E>
{
    private Queue<E> theQueue = new ConcurrentLinkedQueue<E>();

    /**
     * Add an object to the queue
     * @param object The object to be added. If null then nothing happens
     * @return true if added, false otherwise
     */
    public boolean offer(E object)
    {
        // ConcurrentLinkedQueue rejects null, so null is refused here instead.
        if (object != null)
        {
            if (theQueue.offer(object))
            {
                // Threads waiting for items must wait on this NotifyingQueue's monitor. The notify
                // comes after the item is added, so a woken thread can poll it.
                synchronized (this)
                {
                    notifyAll();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the head of the queue and return it
     * @return Queue head or null if queue is empty
     */
    public E poll()
    {
        return theQueue.poll();
    }

    /**
     * Clear the queue
     */
    public void clear()
    {
        theQueue.clear();
    }
}
