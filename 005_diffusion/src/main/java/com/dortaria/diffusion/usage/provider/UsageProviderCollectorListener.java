package com.dortaria.diffusion.usage.provider;

/**
 * Interface implemented by classes that require informing when a collector
 * becomes active and when it is lost. Provides a way for a
 * {@link UsageProviderCollector} to communicate with the
 * {@link UsageProviderLink} that owns it.
 *
 */
public interface UsageProviderCollectorListener {

    /**
     * Informs the listener that a collector is active.
     *
     * @param collectorId int
     */
    public void collectorActive(int collectorId);

    /**
     * Informs the listener that a collector is lost.
     *
     * @param collectorId int
     * @param errorMessage String
     */
    public void collectorLost(int collectorId, String errorMessage);
}
