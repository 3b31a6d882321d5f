package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.command.services.ServiceDefinition;

/**
 * Locates services.
 *
 */
public interface ServiceLocator {

    /**
     * @param service the definition of the service to obtain
     * @return a reference to the service
     */
    <C, R> ServiceReference<C, R> obtainService(
        ServiceDefinition<C, R> service);

}
