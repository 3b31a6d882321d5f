package com.dortaria.adapters.common.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

/**
 * Interface for handling gateway service requests.
 */
public interface ServiceRequestHandler {

    /**
     * Add a new service with the specified service parameters and service configuration.
     *
     * @param serviceName unique name for the service.
     * @param description the service description.
     * @param configuration the service configuration.
     * @throws GatewayServiceException thrown if gateway service is not created successfully.
     */
    Gateway.Service addService(String serviceName, String description, String configuration)
        throws GatewayServiceException;

    /**
     * Update an existing service with the specified serviceName, service parameters and service configuration.
     *
     * @param serviceName unique name for the service.
     * @param description the service description.
     * @param configuration the service configuration.
     * @throws GatewayServiceException thrown if gateway service is not updated successfully.
     */
    Gateway.Service updateService(String serviceName, String description, String configuration)
        throws GatewayServiceException;

    /**
     * Remove service with the specified service name.
     *
     * @param serviceName service name for removing service.
     * @throws GatewayServiceException thrown if gateway service is not removed successfully.
     */
    void removeService(String serviceName) throws GatewayServiceException;
}
