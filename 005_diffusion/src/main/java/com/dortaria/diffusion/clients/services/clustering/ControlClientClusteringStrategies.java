package com.dortaria.diffusion.clients.services.clustering;

/**
 * Strategies to distribute control-client requests that must be made on the
 * cluster peer that owns to a specific session.
 *
 */
public interface ControlClientClusteringStrategies
    extends
        SessionIdClusteringStrategy,
        GetSessionPropertiesClusteringStrategy,
        SetSessionPropertiesClusteringStrategy,
        SessionFilterClusteringStrategy,
        SessionFetchClusteringStrategy {
}
