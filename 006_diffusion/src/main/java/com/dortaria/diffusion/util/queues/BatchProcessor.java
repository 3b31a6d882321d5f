package com.dortaria.diffusion.util.queues;

/**
 * A processor for the mechanism.
 *
 * @param <E> The type for event.
 */
public interface BatchProcessor<E> {

    /**
     * Refer to:
     *
     * {@linkplain com.lmax.disruptor.EventHandler#onEvent(Object, long, boolean)}.
     *
     * @param event
     *        the event.
     * @param endOfBatch
     *        flag to indicate if this is the last event in a batch from the ring buffer.
     */
    void onEvent(E event, boolean endOfBatch);
}
