package com.dortaria.diffusion.api.config;

/**
 * The base interface for all persistent configuration objects.
 *
 */
public interface Config {

    /**
     * Determine if the configuration has been locked to prevent further changes.
     *
     * @return {@code true} if the configuration has been locked.
     */
    boolean isLocked();
}
