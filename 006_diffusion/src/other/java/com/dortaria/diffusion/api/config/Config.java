package com.dortaria.diffusion.api.config;

/**
 * Base interface for all configuration interfaces.
 */
public interface Config {

    /**
     * Determines whether it is possible for a configuration to be modified.
     *
     * @return Indicates whether the configuration is in a read only state.
     */
    boolean isLocked();
}
