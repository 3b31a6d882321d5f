package com.dortaria.diffusion.usage.provider;

/**
 * A backoff policy as used by {@link UsageProviderCollectorImpl}.
 *
 */
@SuppressWarnings("InterfaceIsType")
public interface UsageProviderBackoffPolicy {

    /**
     * Maximum time between attempts to connect to a Usage Collector.
     */
    long MAXIMUM_BACKOFF_SECONDS = 30 * 60L;

    /**
     * @return the duration of the next backoff, or {@code -1} to fail
     */
    long nextBackoff();

    /**
     * Reset the state.
     */
    void reset();

}
