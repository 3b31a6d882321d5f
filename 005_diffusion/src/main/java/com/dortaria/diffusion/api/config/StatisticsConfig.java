package com.dortaria.diffusion.api.config;

/**
 * Statistics configuration.
 * 
 */
public interface StatisticsConfig extends Config
{
    /**
     * @return the client statistics configuration.
     */
    public ClientStatisticsConfig getClientStatistics();
}
