package com.dortaria.diffusion.io.nio;

/**
 * Implemented by whatever a SelectorQueue must wake after each successful offer.
 */
public interface SelectorQueueOwner {
    /**
     * Wake the selector.
     */
    public void wakeUpSelector();
}
