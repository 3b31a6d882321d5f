package com.dortaria.diffusion.command.services;

import java.util.stream.Stream;

/**
 * Gives the {@link ServiceDefinition} for each service id.
 */
public interface ServiceDefinitionRegistry {

    /**
     * Obtain the definition of a service.
     *
     * @param serviceId the service id
     * @return the definition, or null if no service has the id
     */
    ServiceDefinition<?, ?> getService(int serviceId);

    /**
     * Stream the definitions in service id order, from id 0 up to the
     * highest id defined. An id without a service gives a null element, so
     * the position of each element is its service id.
     *
     * @return the definitions
     */
    Stream<ServiceDefinition<?, ?>> stream();
}
