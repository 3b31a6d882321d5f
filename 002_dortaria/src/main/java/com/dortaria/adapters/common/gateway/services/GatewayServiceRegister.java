package com.dortaria.adapters.common.gateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * Interface register to handle gateway services.
 */
public interface GatewayServiceRegister {

    /**
     * Get all registered services.
     *
     * @return {@code List<Gateway.Service>}.
     */
    List<Gateway.Service> getAll();

    /**
     * Register start up gateway services.
     *
     * @param config configuration file for the adapter which includes
     *               the set up information for gateway services to start from.
     * @throws JsonProcessingException thrown while interpreting json configuration.
     */
    void registerServices(String config) throws JsonProcessingException;
}
