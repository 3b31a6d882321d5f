package com.dortaria.adapters.common.gateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Interface for handling start up configurations.
 */
public interface ServiceStartUpHandler {

    /**
     * Handler for start up configuration.
     *
     * @param configuration configuration used to initialise a set gateway services.
     * @throws JsonProcessingException thrown when error occurs in configuration.
     */
    void handle(String configuration) throws JsonProcessingException;
}
