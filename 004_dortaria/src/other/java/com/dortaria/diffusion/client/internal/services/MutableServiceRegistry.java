package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

/**
 * A {@link ServiceRegistry} that also allows a registry to be written to
 * and access to services to be notified.
 *
 */

public interface MutableServiceRegistry extends ServiceRegistry<InternalSession> {

    /**
     * Add a service to the registry. Once a service of a given {@link ServiceDefinition} is added
     * it cannot be removed or replaced
     * @param definition a non-null definition
     * @param service a service
     * @param <C> the command type
     * @param <R> the response type
     * @throws IllegalStateException if a service is already present in the registry
     */
    public <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, InternalSession> service);

    /**
     * Register a listener to hear about the existing services. This method acts on the listeners immediately
     * and then each subsequent service added to the registry.
     * @param listener a non-null listener
     */
    public void addListener(Listener listener);

    /**
     * A listener for registry events
     */
    public interface Listener {

        /**
         * Inform the listener that a service is present in the registry
         * @param definition the service definition
         * @param service the service registered for the definition
         */
        void service(
            ServiceDefinition<?, ?> definition,
            CommandService<?, ?, InternalSession> service);
    }
}
