/*
 * Holds one mutable flag that tells whether sessions are replicated. The class is marked not
 * thread safe, so callers must guard any sharing across threads.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.SessionReplicationConfig;

import net.jcip.annotations.NotThreadSafe;

/**
 * Whether sessions are replicated. Disabled by default.
 */
@NotThreadSafe
public final class SessionReplicationConfigImpl extends ConfigImpl implements
    SessionReplicationConfig {

    /**
     * Starts false, so session replication stays off until setEnabled(true) is called.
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
