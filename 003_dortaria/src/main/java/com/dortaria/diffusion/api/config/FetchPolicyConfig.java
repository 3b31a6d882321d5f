package com.dortaria.diffusion.api.config;

/**
 * Fetch policy configuration.
 */
public interface FetchPolicyConfig extends Config {

    /**
     * Get the connector to which this fetch policy applies.
     *
     * @return Connector to which this fetch policy applies
     */
    ConnectorConfig getConnector();

    /**
     * Set the batch size.
     *
     * @param fetchBatchSize Specifies maximum number of fetch requests to be sent in a single fetch call, with the 
     * expectation that the stack would batch these fetch requests together and send them to the server as a single fetch 
     * request.
     * @throws ConfigException on failure
     */
    void setBatchSize(int fetchBatchSize) throws ConfigException;

    /**
     * Get the fetch batch size.
     *
     * @return the fetch batch size.
     */
    int getBatchSize();

    /**
     * Set the delay
     *
     * @param fetchDelay Specifies time, in milliseconds, for which the stack will wait to collect the fetch requests to
     * send them in a single batch
     * @throws ConfigException on failure
     */
    void setDelay(long fetchDelay) throws ConfigException;

    /**
     * Get the fetch delay in milliseconds.
     *
     * @return The fetch delay in milliseconds.
     */
    long getDelay();
}
