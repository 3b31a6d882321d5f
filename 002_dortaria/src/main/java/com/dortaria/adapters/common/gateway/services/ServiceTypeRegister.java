package com.dortaria.adapters.common.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * Interface for registering service types.
 */
public interface ServiceTypeRegister {

    /**
     * Get all registered service types.
     *
     * @return <code>List&lt;Gateway.ServiceType&gt;</code>.
     */
    List<Gateway.ServiceType> getAll();

    /**
     * Get {@code ServiceRequestHandler} for {@code typeName}.
     *
     * @param typeName type name for service.
     * @return ServiceRequestHandler.
     */
    ServiceRequestHandler get(String typeName);
}
