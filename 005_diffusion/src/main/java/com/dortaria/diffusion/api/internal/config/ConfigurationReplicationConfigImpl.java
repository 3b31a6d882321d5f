/*
 * Holds one mutable flag that tells whether configuration is replicated. The class is marked not
 * thread safe, so callers must guard any sharing across threads.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigurationReplicationConfig;

import net.jcip.annotations.NotThreadSafe;

/**
 * Whether configuration is replicated. Disabled by default.
 */
@NotThreadSafe
public final class ConfigurationReplicationConfigImpl extends ConfigImpl implements
    ConfigurationReplicationConfig {

    /**
     * Starts false, so replication stays off until setEnabled(true) is called.
     */
    private boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
