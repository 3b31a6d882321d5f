package com.dortaria.diffusion.clients.services.clustering;

/**
 * Registration API for client control clustering strategies. These are invoked
 * when servers communicate with another representation of themselves.
 */
public interface ClientControlClusteringStrategies extends
    SessionIdClusteringStrategy,
    GetSessionPropertiesClusteringStrategy,
    SetSessionPropertiesClusteringStrategy,
    SessionFilterClusteringStrategy,
    SessionFetchClusteringStrategy {
    // no methods
}
