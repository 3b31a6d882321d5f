/*
 * Holds two timeouts for the root configuration, connection and write, each starting at 2000. Both
 * setters refuse changes once the config is locked and pass the value to checkRange with a floor
 * of 1, so zero or negative timeouts are not stored.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;

/**
 * An implementation of {@link TimeoutsConfig}.
 *
 */
public final class TimeoutsConfigImpl extends ConfigImpl implements TimeoutsConfig {
    private final RootConfig theOwner;
    /**
     * No unit is applied here; values are stored and returned exactly as given.
     */
    private long theConnectionTimeout = 2000;
    private long theWriteTimeout = 2000;

    /**
     * Constructor.
     *
     * @param owner
     *            the owner
     */
    public TimeoutsConfigImpl(final RootConfig owner) {
        theOwner = owner;
    }

    @Override
    public RootConfig getRoot() {
        return theOwner;
    }

    @Override
    public void setWriteTimeout(final long timeout) throws ConfigException {
        failIfLocked();
        theWriteTimeout = checkRange("Write timeout", timeout, 1, Long.MAX_VALUE);
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public void setConnectionTimeout(final long timeout) throws ConfigException {
        failIfLocked();
        theConnectionTimeout = checkRange("Connection timeout", timeout, 1, Long.MAX_VALUE);
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }
}
