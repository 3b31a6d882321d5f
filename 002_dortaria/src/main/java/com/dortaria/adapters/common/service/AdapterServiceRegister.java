package com.dortaria.adapters.common.service;

import com.dortaria.adapters.common.config.ServiceConfig;
import com.dortaria.adapters.common.gateway.status.StatusCollector;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * The register of active services.
 *
 * @param <T> The adapter-specific service config
 */
public interface AdapterServiceRegister<T extends ServiceConfig> extends StatusCollector {
    /**
     * Register the service
     *
     * @param serviceName          The service name
     * @param serviceConfig        The validated service config
     * @param service              The service that has been created, with operations and status registered
     * @return The {@link AdapterService}
     */
    AdapterService register(
        String serviceName,
        T serviceConfig,
        Gateway.Service service);

    /**
     * Update the service
     *
     * @param serviceName          The service name
     * @param service              The updated service
     */
    void updateService(
        String serviceName,
        Gateway.Service service);

    /**
     * Remove the service.
     *
     * @param serviceName The name of the service
     */
    void remove(String serviceName);

    /**
     * Get the adapter service.
     *
     * @param serviceName The name of the service
     * @return The adapter service
     */
    AdapterService getAdapterService(String serviceName);

    /**
     * Get status items for service.
     *
     * @param serviceName The name of the service
     * @return The status items relating to the service
     */
    List<Gateway.StatusItem> getStatuses(String serviceName);

    /**
     * Get services
     *
     * @return The current services
     */
    List<Gateway.Service> getAll();
}
