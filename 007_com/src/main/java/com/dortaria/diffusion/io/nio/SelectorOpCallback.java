package com.dortaria.diffusion.io.nio;

/**
 * Called by the selector when the operation a channel registered for is
 * ready.
 */
@FunctionalInterface
public interface SelectorOpCallback {

    /**
     * Notify that the channel is ready.
     */
    void notifyReady();
}
