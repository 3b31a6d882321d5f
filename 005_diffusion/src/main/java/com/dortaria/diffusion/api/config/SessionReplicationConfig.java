package com.dortaria.diffusion.api.config;

/**
 * Session replication configuration.
 *
 */
public interface SessionReplicationConfig extends Config
{
    /**
     *
     * @return Whether replication is enabled.
     */
    public boolean isEnabled();

    /**
     *
     * @param enabled
     *            whether replication is enabled.
     */
    public void setEnabled(boolean enabled);
}
