package com.dortaria.diffusion.statistics;

/**
 * Statistics Collection management.
 */
public interface StatisticsCollector {

    /**
     * Stop collecting statistics.
     */
    void stop();

    /**
     * Start collecting statistics.
     */
    void start();

    /**
     * @return name for logging
     */
    String getName();
}
