package com.dortaria.diffusion.io.nio;

/**
 * Selector callbacks for write operations.
 *
 */
public interface WriteSelectorCallbacks {

    /**
     * Request that the selector be maintained so that ready notifications are provided.
     */
    void notifyReady();

}
