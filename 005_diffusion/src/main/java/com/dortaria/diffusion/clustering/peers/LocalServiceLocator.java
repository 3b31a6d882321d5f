/*
 * Resolves service definitions against the local registry. Each registered service is wrapped in a
 * LocalServiceReference, so requests for it execute in-process.
 */
package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

import net.jcip.annotations.Immutable;

/**
 * Local service locator.
 *
 */
@Immutable
final class LocalServiceLocator implements ServiceLocator {

    private final ServiceRegistry<?> serviceRegistry;

    LocalServiceLocator(ServiceRegistry<?> serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        Service<?, ?, ?> service = serviceRegistry.get(definition.getID());
        // A definition with no registered service gets the shared unsupported reference instead of
        // null.
        if (service == null) {
            return (ServiceReference<C, R>) ServiceLocator.UNSUPPORTED_SERVICE;
        }
        final Service<C, R, Object> local = (Service<C, R, Object>) service;
        // A new reference is built on each call; the lambda passes whatever local.onRequest
        // returns to callback.bind.
        return new LocalServiceReference<C, R>(
            (session, request, callback) -> callback.bind(local.onRequest(session, request)));
    }
}
