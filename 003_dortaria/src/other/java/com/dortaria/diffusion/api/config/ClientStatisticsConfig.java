package com.dortaria.diffusion.api.config;

/**
 * Client statistics collection configuration.
 *
 */
public interface ClientStatisticsConfig extends Config
{
    /**
     * Get the statistics object to which client statistics collection applies.
     *
     * @return statistics object to which client statistics collection applies
     */
    public StatisticsConfig getStatistics();
    
    /**
     * Get enable client statistics collection.
     *
     * @return true, if client statistics collection is enables
     */
    public boolean isEnabled();
    
    /**
     * Controls enabling client statistics collection.
     *
     * @param enabled if true, enable client statistics collection
     */
    public void setEnabled(boolean enabled);

    /**
     * Set name of client statistics log file.
     *
     * @param logName name of statistics log file
     * @throws ConfigException on failure
     */
    public void setLogName(String logName) throws ConfigException;

    /**
     * Get name of client statistics log file.
     *
     * @return name of statistics log file
     */
    public String getLogName();

    /**
     * Set frequency, in milliseconds, that client statistics will be output to
     * file. A value of 0 or less will disable output.
     *
     * @param outputFrequency frequency, in milliseconds, that client statistics
     * will be output to file
     * @throws ConfigException on failure
     */
    public void setOutputFrequency(long outputFrequency) throws ConfigException;

    /**
     * Get frequency, in milliseconds, that client statistics will be output to
     * file. A value of 0 or less indicates that outout is disabled.
     *
     * @return frequency, in milliseconds, that client statistics will be output
     * to file
     */
    public long getOutputFrequency();

    /**
     * Set frequency, in milliseconds, that client statistics will be reset. If
     * this value is zero or negative, client statistics will never be reset.
     *
     * @param resetFrequency frequency, in milliseconds, that client statistics
     * will be reset
     * @throws ConfigException on failure
     */
    public void setResetFrequency(long resetFrequency) throws ConfigException;

    /**
     * Get frequency, in milliseconds, that client statistics will be reset. If
     * this value is zero or negative, client statistics will never be reset.
     *
     * @return frequency, in milliseconds, that client statistics will be reset
     */
    public long getResetFrequency();

    /**
     * Get monitor statistics on a per-instance basis.
     *
     * @return true if statistics are to be collected on a per-instance basis
     */
    public boolean isInstanceMonitoringEnabled();
    
    /**
     * Set per-instance monitoring of statistics.
     *
     * @param perInstanceMonitoring if true, per-instance monitoring of
     * statistics will be enabled
     */
    public void setInstanceMonitoringEnabled(boolean perInstanceMonitoring);
}
