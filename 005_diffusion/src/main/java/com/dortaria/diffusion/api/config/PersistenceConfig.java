package com.dortaria.diffusion.api.config;

/**
 * Configuration of the datastore.
 *
 */
public interface PersistenceConfig extends Config {

    /**
     * Gets whether persistence is enabled.
     *
     * @return {@code true} if persistence is enabled
     */
    boolean isEnabled();

    /**
     * Sets whether persistence is enabled.
     *
     * @param enabled the new persistence state
     * @throws ConfigException if the configuration is locked
     */
    void setEnabled(boolean enabled) throws ConfigException;
}
