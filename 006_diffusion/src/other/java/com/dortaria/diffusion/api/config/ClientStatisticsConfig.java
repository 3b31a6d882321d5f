package com.dortaria.diffusion.api.config;

/**
 * Interface through which the ClientStatistics configuration may be modified.
 */
public interface ClientStatisticsConfig extends Config {

    /**
     * Get the statistics configuration that controls these statistics.
     */
    @Deprecated
    StatisticsConfig getStatistics();

    /**
     * Determines whether client statistic gathering is to be enabled.
     */
    boolean isEnabled();

    /**
     * Choose whether statistics gathering should take place.
     *
     * @param enabled {@code true} to enabled statistics gathering. {@code false} otherwise.
     */
    void setEnabled(boolean enabled);

    /**
     * Returns the name of the logger under which the client statistics
     * will be published.
     */
    String getLogName();

    /**
     * Sets the name of the logger under which the client statistics will be
     * published.
     *
     * @param logName The logger name.
     */
    void setLogName(String logName) throws ConfigException;

    /**
     * Returns the configured frequency (in milliseconds) with which the client statistics will
     * be output to the statistics log.
     *
     * @return The output frequency in milliseconds.
     */
    long getOutputFrequency();

    /**
     * Sets the frequency (in milliseconds) with which the client statistics
     * will be published to the statistics log.
     *
     * @param frequency The publication frequency in milliseconds.
     */
    void setOutputFrequency(long frequency) throws ConfigException;

    /**
     * Returns the configured frequency (in milliseconds) with which the client statistics counters
     * will be reset to zero.
     *
     * @return The reset frequency in milliseconds.
     */
    long getResetFrequency();

    /**
     * Sets the frequency (in milliseconds) with which the client statistics
     * counters will be reset to zero.
     *
     * @param frequency The reset frequency in milliseconds.
     */
    void setResetFrequency(long frequency) throws ConfigException;

    /**
     * Determines whether instance specific information is to be gathered.
     * @return {@code true} if the information is to be published; {@code false} otherwise.
     */
    boolean isInstanceMonitoringEnabled();

    /**
     * Determines whether instance specific information is to be gathered.
     *
     * @param enabled {@code true} if the information is to be published; {@code false} otherwise.
     */
    void setInstanceMonitoringEnabled(boolean enabled);
}
