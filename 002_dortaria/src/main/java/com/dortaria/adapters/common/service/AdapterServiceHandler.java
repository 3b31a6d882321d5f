package com.dortaria.adapters.common.service;

import com.dortaria.adapters.common.config.ServiceConfig;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

/**
 * @param <T> The adapter-specific service config
 */
public interface AdapterServiceHandler<T extends ServiceConfig> {

    /**
     * Add a service.
     *
     * @param serviceName The service name
     * @param description The service description
     * @param configuration The validated JSON configuration
     * @param serviceConfig The service config, validated and parsed from the configuration
     *
     * @return The service that has been created, with operations and status registered
     */
    Gateway.Service add(
        final String serviceName,
        final String description,
        final String configuration,
        final T serviceConfig);

    /**
     * Update a service.
     *
     * @param serviceName The service name
     * @param description The service description
     * @param configuration The validated JSON configuration
     * @return The updated service
     */
    Gateway.Service update(
        final String serviceName,
        final String description,
        final String configuration);

    /**
     * Remove a service.
     *
     * @param serviceName The service name
     */
    void remove(final String serviceName);

    /**
     * Validate a configuration
     *
     * @param configuration The JSON configuration for a service
     * @return T The adapter-specific service config
     */
    T validateAndGetForAdd(final String configuration);

    /**
     * Validate and parse a configuration
     *
     * @param configuration The JSON configuration for a service
     * @return T The adapter-specific service config
     */
    T validateAndGetForUpdate(final String configuration);

    /**
     * Get the service type that this handler adds & updates
     *
     * @return The service type
     */
    String getServiceType();

    /**
     * Create a gateway service of this handler's service type.
     */
    default Gateway.Service createService(
        final String serviceName,
        final String description,
        final String configuration,
        final Gateway.RequestStream requestStream) {

        // The type always comes from this handler, so every service created here shares it. The
        // configuration string is passed through unchanged, and the request stream answers
        // configuration, status and operation requests for the service.
        return DiffusionGateway.newService(
            getServiceType(),
            serviceName,
            description,
            configuration,
            requestStream);
    }
}
