/*
 * Holds one flag that tells whether the datastore is enabled. It starts false, and the setter
 * calls failIfLocked before it writes.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PersistenceConfig;

/**
 * Configuration of the datastore.
 */
public final class PersistenceConfigImpl extends ConfigImpl implements PersistenceConfig {

    private boolean thisIsEnabled;

    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        // If failIfLocked throws ConfigException, the assignment below is skipped and the flag
        // keeps its old value.
        failIfLocked();
        thisIsEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }
}
