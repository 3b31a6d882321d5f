package com.dortaria.diffusion.usage.provider;

/**
 * An interface for Factories that create UsageProviderLinks.
 *
 */
public interface UsageProviderLinkFactory {

    /**
     * Creates an {@link UsageProviderLink}.
     *
     * @return The created {@link UsageProviderLink}.
     */
    UsageProviderLink create();
}
