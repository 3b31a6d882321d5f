package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.DiffusionVM;

/**
 * Entry point to configuration modification API.
 */
public final class ConfigManager {

    private ConfigManager() {
        // Prevent instances of this class
    }

    /**
     * Get the configuration tree representing the Diffusion system
     * configuration.
     */
    public static RootConfig getConfig() {
        return DiffusionVM.INSTANCE.getConfig();
    }

    /**
     * Get the configuration tree representing the Diffusion server
     * configuration.
     *
     * @throws ClassCastException Thrown if called in an environment where the
     *             Diffusion system configuration is not for a server.
     */
    public static ServerConfig getServerConfig() throws ClassCastException {
        // If the root returned is not a ServerConfig, this cast throws ClassCastException rather
        // than returning null.
        return (ServerConfig) getConfig();
    }
}
