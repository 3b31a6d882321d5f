package com.dortaria.diffusion.usage.config;

import java.util.concurrent.TimeUnit;

/**
 * Periodic interval configuration for a usage snapshot.
 *
 */
public interface UsagePeriodicConfig {

    /**
     * Get the interval to collect/send usage snapshots.
     *
     * @return periodic interval
     */
    long getPeriodicInterval();

    /**
     * Get periodic usage snapshot time unit.
     *
     * @return periodic time unit
     */
    TimeUnit getPeriodicUnit();
}
