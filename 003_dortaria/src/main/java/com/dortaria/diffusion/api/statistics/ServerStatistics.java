package com.dortaria.diffusion.api.statistics;

/**
 * Server statistics to be implemented by plugins.
 *
 */
public interface ServerStatistics {
}
