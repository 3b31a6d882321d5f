package com.dortaria.diffusion.util.concurrent;

/**
 * Strategy to be used when waiting/idle is required.
 */
public interface IdleStrategy {

    /**
     * Called when the idle state is required.
     *
     * @param idleCycleCount the number of times <code>idle()</code> has been called. Starts at zero.
     * 
     * @return the next idle cycle count. Typically incremented.
     */
    int idle(int idleCycleCount);

}
