package com.dortaria.diffusion.usage.config;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Data structure for usage link configuration.
 *
 */
public interface UsageProviderLinkConfiguration {
    /**
     * Check for diagnostic collection.
     */
    boolean isDiagnostic();

    /**
     * Get the collector details.
     *
     * @return collectors
     */
    List<UsageCollectorDetail> getCollectors();

    /**
     * Get connection options.
     *
     * @return connection options
     */
    UsageProviderConnectionOptions getConnectionOptions();

    /**
     * Get the grace interval.
     *
     * @return grace interval
     */
    long getGraceInterval();

    /**
     * Get grace time unit.
     *
     * @return grace time unit
     */
    TimeUnit getGraceUnit();
}
