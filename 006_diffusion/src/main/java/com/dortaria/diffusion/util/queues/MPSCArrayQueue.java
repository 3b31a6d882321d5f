package com.dortaria.diffusion.util.queues;

import java.util.concurrent.ArrayBlockingQueue;

import net.jcip.annotations.ThreadSafe;

/**
 * A bounded queue that many threads offer to and a single thread drains.
 *
 * @param <E> the type of the elements
 */
@ThreadSafe
public final class MPSCArrayQueue<E> {

    private final ArrayBlockingQueue<E> theQueue;

    /**
     * Constructor.
     *
     * @param capacity the maximum number of elements
     */
    public MPSCArrayQueue(int capacity) {
        theQueue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * @param e the element
     * @return false if the queue is full
     */
    public boolean offer(E e) {
        return theQueue.offer(e);
    }

    /**
     * Pass all the elements in the queue to a processor; the last of them is
     * marked as the end of the batch.
     *
     * @param processor the processor
     * @return the number of elements processed
     */
    public long drain(BatchProcessor<E> processor) {
        long count = 0;
        E e = theQueue.poll();
        while (e != null) {
            final E next = theQueue.poll();
            processor.onEvent(e, next == null);
            count++;
            e = next;
        }
        return count;
    }
}
