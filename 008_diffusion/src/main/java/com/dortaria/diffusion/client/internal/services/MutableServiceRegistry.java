package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

/**
 * A variant of {@link ServiceRegistry} suitable for implementation classes
 * that build up the registry directly.
 *
 */
public interface MutableServiceRegistry extends ServiceRegistry<InternalSession> {

    /**
     * Install a {@link Service}.
     *
     * @param serviceDefinition the {@link ServiceDefinition}
     * @param service the {@link Service} implementation
     * @param <C> the service command type
     * @param <R> the service response type
     */
    <C, R> void add(
            ServiceDefinition<C, R> serviceDefinition,
            Service<C, R, InternalSession> service);

}
