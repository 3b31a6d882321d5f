package com.dortaria.diffusion.usage.provider;

import java.util.List;

/**
 * An interface for Factories that create Collectors for the Usage Provider.
 *
 */
public interface UsageProviderCollectorsFactory {

    /**
     * Creates the collectors.
     *
     * @param listener {@link UsageProviderCollectorListener}
     * @param theProviderThread {@link UsageProviderThread} to execute session
     * callbacks on
     * @return List of {@link UsageProviderCollector}s
     */
    List<UsageProviderCollector> createCollectors(
        UsageProviderCollectorListener listener,
        UsageProviderThread theProviderThread);
}
