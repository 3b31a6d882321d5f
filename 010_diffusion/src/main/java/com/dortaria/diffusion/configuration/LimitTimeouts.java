/*
 * Caps timeouts, in milliseconds, at one hour and logs a warning naming the setting whenever a
 * supplied value exceeds that cap.
 */
package com.dortaria.diffusion.configuration;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Limits supplied timeouts to a maximum of one hour.
 */
@ThreadSafe
public final class LimitTimeouts {

    private static final Logger LOG = I18nLogger.getLogger(LimitTimeouts.class);

    /**
     * One hour is 3,600,000 milliseconds, which fits in an int.
     */
    private static final int MAXIMUM_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    private LimitTimeouts() {
        super();
    }

    /**
     * For example, 5,000,000 is logged and returns 3,600,000, while 30,000 returns 30,000
     * unchanged.
     */
    public static int limitTimeout(String description, long timeout) {
        if (timeout > MAXIMUM_TIMEOUT) {
            LOG.warn(
                "CONFIG_EXCESSIVE_TIMEOUT",
                timeout,
                description,
                MAXIMUM_TIMEOUT);

            return MAXIMUM_TIMEOUT;
        }
        else {
            return (int) timeout;
        }
    }

}
