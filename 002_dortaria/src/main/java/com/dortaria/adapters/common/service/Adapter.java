package com.dortaria.adapters.common.service;

/**
 * The adapter interface to be implemented by Adapters.
 */
public interface Adapter {
    /**
     * Start the adapter.
     */
    void start();

    /**
     * Pause the adapter when it is requested for manual processing.
     */
    void pause();

    /**
     * Resume the adapter when manual processing is suspended.
     */
    void resume();

    /**
     * Shutdown the adapter.
     */
    void shutdown();
}
