package com.dortaria.diffusion.topics.delay.store;

/**
 * The delay store.
 */
public interface DelayStore {

    /**
     * Get the delay queue for the requested delay.
     *
     * @param delayMilliseconds The delay.
     */
    DelayQueueConsumer delayQueueFor(long delayMilliseconds) throws DelayQueueException;
}
