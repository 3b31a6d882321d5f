package com.dortaria.diffusion.statistics;

/**
 * Accepts and logs statistics updates on their flush to logging writer
 */
public interface StatisticsLogger {

    /**
     * Logs the given statistics with the logging service if configured
     * @param statistics
     */
    void logStatistics(String statistics);

}
