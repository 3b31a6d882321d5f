/*
 * Holds the connection and write timeouts in milliseconds, both 2000 by default. Each setter first
 * calls failIfLocked, then range checks the value from 1 to Long.MAX_VALUE and stores what
 * LimitTimeouts.limitTimeout returns for it, labelled with the setting's name.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.configuration.LimitTimeouts;

/**
 * Timeouts configuration. Values set are range checked and then passed through the timeout limits.
 *
 */
public final class TimeoutsConfigImpl extends ConfigImpl implements TimeoutsConfig {
  /**
   * Connection timeout in milliseconds.
   */
  private long theConnectionTimeout = 2000;

  /**
   * Write timeout in milliseconds.
   */
  private long theWriteTimeout = 2000;

  @Override
  public void setWriteTimeout(final long timeout) throws ConfigException {
    failIfLocked();
    // The range check runs inside the call, so its result, not the raw argument, is what
    // LimitTimeouts sees; the lower bound of 1 leaves out zero and negative timeouts.
    theWriteTimeout = LimitTimeouts.limitTimeout("write timeout",
        checkRange("write timeout", timeout, 1, Long.MAX_VALUE));
  }

  @Override
  public long getWriteTimeout() {
    return theWriteTimeout;
  }

  @Override
  public void setConnectionTimeout(final long timeout)
      throws ConfigException {
    failIfLocked();
    // Same order as setWriteTimeout: lock check, then range check, then the limit step, with only
    // the label differing.
    theConnectionTimeout =
        LimitTimeouts.limitTimeout("connection timeout",
            checkRange("connection timeout", timeout, 1,
                Long.MAX_VALUE));
  }

  @Override
  public long getConnectionTimeout() {
    return theConnectionTimeout;
  }
}
