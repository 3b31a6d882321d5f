package com.dortaria.diffusion.statistics;

/**
 * Internal service for client session statistics output.
 */
public interface SessionCountsService {

    /**
     * Reschedule output of client statistics to the log.
     *
     * @param period period between output of statistics. 0 or negative values means no output.
     * @param mbean the mbean being reporting
     */
    void rescheduleOutput(long period, ClientConnectionStatisticsMXBean mbean);

    /**
     * Reschedule resetting of client statistics.
     *
     * @param period period between resetting of statistics. 0 or negative values means no resetting.
     */
    void rescheduleReset(long period);
}
