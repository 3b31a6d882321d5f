package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.statistics.RemoteServerMetrics;

/**
 * The metrics of a remote server, registered while the remote server is in
 * use.
 */
public interface RemoteServerRegisterableMetrics extends RemoteServerMetrics {

    /**
     * Register the metrics.
     */
    void register();

    /**
     * Unregister the metrics.
     */
    void unregister();
}
