package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.threads.OperationScheduler;

/**
 * Associated between a {@link ConnectorConfig} and runtime resources used to uphold that configuration.
 */
public interface ConnectorContext {

    /**
     * @return the configuration
     */
    ConnectorConfig getConfiguration();

    /**
     * @return the validator
     */
    ClientValidator getValidator();

    /**
     * @return the fetch batcher
     */
    OperationScheduler getFetchBatcher();

}
