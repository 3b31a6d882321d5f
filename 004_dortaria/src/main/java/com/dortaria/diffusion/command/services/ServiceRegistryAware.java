package com.dortaria.diffusion.command.services;

/**
 * Implemented by objects that need access to a {@link ServiceRegistry}.
 *
 */
public interface ServiceRegistryAware {

    /**
     * Supplies the service registry to the object.
     *
     * @param serviceRegistry {@link ServiceRegistry}
     */
    void setServiceRegistry(ServiceRegistry<?> serviceRegistry);

}
