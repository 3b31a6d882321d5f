package com.dortaria.diffusion.queues;

/**
 * Interface to the owner of a selector queue.
 */
public interface SelectorQueueOwner
{
    /**
     * Flags a wake-up for the selector.
     */
    public void wakeUpSelector();
}
