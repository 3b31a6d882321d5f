/*
 * Holds the connection and write timeouts, which default to 5000 and 3000.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.configuration.LimitTimeouts;

public final class TimeoutsConfigImpl extends ConfigImpl
    implements TimeoutsConfig {

    private long theConnectionTimeout = 5000;
    private long theWriteTimeout = 3000;

    @Override
    public void setWriteTimeout(long timeout) throws ConfigException {
        failIfLocked();
        // checkRange runs first with a lower bound of 1, so 0 or a negative value fails before
        // LimitTimeouts.limitTimeout sees it. The field stores what limitTimeout returns, which
        // need not equal the argument.
        theWriteTimeout = LimitTimeouts.limitTimeout(
                "write timeout",
                checkRange("write timeout", timeout, 1L, Long.MAX_VALUE));
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public void setConnectionTimeout(long timeout) throws ConfigException {
        failIfLocked();
        // Same sequence as setWriteTimeout: failIfLocked, then the range check from 1, then
        // limitTimeout, whose result is stored.
        theConnectionTimeout = LimitTimeouts.limitTimeout(
                "connection timeout",
                checkRange("connection timeout", timeout, 1L, Long.MAX_VALUE));
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }
}
