package com.dortaria.diffusion.api.config;

/**
 * Represents an auxiliary pool to execute in the blocking context of a selection thread.
 *
 */
public interface SelectorThreadPoolConfig extends Config {

    /**
     * Get the name of the selector thread pool.
     *
     * @return the name of the selector thread pool
     */
    String getName();

    /**
     * Get the number of threads of the selector thread pool.
     *
     * @return the number of threads of the selector thread pool
     */
    int getSize();
}
