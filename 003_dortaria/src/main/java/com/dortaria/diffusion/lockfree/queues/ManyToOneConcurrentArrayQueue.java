package com.dortaria.diffusion.lockfree.queues;

import java.util.concurrent.ArrayBlockingQueue;

import net.jcip.annotations.ThreadSafe;

/**
 * A bounded queue that many threads offer to and one thread consumes from.
 *
 * @param <E> the type of the elements
 */
@ThreadSafe
public final class ManyToOneConcurrentArrayQueue<E> {

    private final ArrayBlockingQueue<E> theQueue;

    /**
     * The state of the idle strategy between calls of
     * {@link #loop(long, BatchProcessor, IdleStrategy)}; only used by the
     * consumer.
     */
    private int theIdleState;

    /**
     * Constructor.
     *
     * @param capacity the maximum number of elements
     */
    public ManyToOneConcurrentArrayQueue(int capacity) {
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
     * @return the head of the queue, or null if empty
     */
    public E poll() {
        return theQueue.poll();
    }

    /**
     * @return the number of elements
     */
    public int size() {
        return theQueue.size();
    }

    /**
     * @return true if the queue is empty
     */
    public boolean isEmpty() {
        return theQueue.isEmpty();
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

    /**
     * Drain the queue a number of times, idling with the strategy each time
     * the queue is found empty.
     *
     * @param iterations the number of times to drain
     * @param processor the processor
     * @param idleStrategy the strategy
     */
    public void loop(long iterations, BatchProcessor<E> processor, IdleStrategy idleStrategy) {
        for (long i = 0; i < iterations; i++) {
            if (drain(processor) > 0) {
                theIdleState = 0;
            }
            else {
                theIdleState = idleStrategy.idle(theIdleState);
            }
        }
    }
}
