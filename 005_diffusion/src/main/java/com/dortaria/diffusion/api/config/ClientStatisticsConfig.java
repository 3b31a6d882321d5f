package com.dortaria.diffusion.api.config;

/**
 * Configuration for client statistics.
 *
 */
public interface ClientStatisticsConfig extends Config {

    /**
     * Get the client statistics output frequency.
     *
     * @return the frequency
     */
    long getOutputFrequency();

    /**
     * Set the client statistics output frequency.
     *
     * @param frequency the frequency
     * @throws ConfigException if an error occurred setting the frequency
     */
    void setOutputFrequency(long frequency) throws ConfigException;

    /**
     * Get the client statistics reset frequency.
     *
     * @return the frequency
     */
    long getResetFrequency();

    /**
     * Set the client statistics reset frequency.
     *
     * @param frequency the frequency
     * @throws ConfigException if an error occurred setting the frequency
     */
    void setResetFrequency(long frequency) throws ConfigException;

}
