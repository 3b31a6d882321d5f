package com.dortaria.diffusion.api.config;

/**
 * Interface through which the FetchPolicy configuration may be modified.
 */
public interface FetchPolicyConfig extends Config {
    /**
     * Get the Connector configuration that owns this FetchPolicy.
     */
    @Deprecated
    ConnectorConfig getConnector();

    /**
     * Set the fetch policy batch size of this Connector.
     *
     * @param batchSize The fetch policy batch size.
     */
    void setBatchSize(int batchSize) throws ConfigException;

    /**
     * Get the fetch policy batch size of this Connector.
     */
    int getBatchSize();

    /**
     * Set the fetch policy delay of this Connector.
     *
     * @param delay The fetch policy delay.
     */
    void setDelay(long delay) throws ConfigException;

    /**
     * Get the fetch policy delay of this Connector.
     */
    long getDelay();
}
