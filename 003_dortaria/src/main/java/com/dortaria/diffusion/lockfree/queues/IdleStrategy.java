package com.dortaria.diffusion.lockfree.queues;

/**
 * Interface for controlling the idle strategy of the consumer when no messages
 * are available
 */

public interface IdleStrategy {

    /**
     * @param aState
     *            Returned by the last call to idle
     * @return The new state of this strategy
     */
    int idle(int aState);

}
