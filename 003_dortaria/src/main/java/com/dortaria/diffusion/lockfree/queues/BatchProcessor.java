package com.dortaria.diffusion.lockfree.queues;

/**
 * Processor for the bounded queue service.
 */

public interface BatchProcessor<E> {

    /**
     * Called for each message within the batch.
     *
     * @param anEvent
     *            message from the queue
     * @param anEndOfBatch
     *            true when this is the last message of the batch
     */
    public void onEvent(E anEvent, boolean anEndOfBatch);

}
