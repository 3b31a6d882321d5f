package com.dortaria.diffusion.api.config;

/**
 * Configuration of configuration replication.
 *
 */
public interface ConfigurationReplicationConfig extends Config {

    /**
     * @return true if configuration replication is enabled.
     */
    boolean isEnabled();

    /**
     * Enable or disable configuration replication.
     *
     * @param enabled whether configuration replication is enabled
     */
    void setEnabled(boolean enabled);
}
