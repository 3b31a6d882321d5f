package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.LoggingService;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A mutable data structure for associating service identifiers with
 * receivers of inbound requests.
 * <p>
 * This implementation forces all clients of the registry to associate a service
 * identifier with exactly one request receiver and prevents the identifier
 * being changed once its been registered.
 *
 */
@ThreadSafe
public final class ServiceRegistryImpl implements MutableServiceRegistry {

    /**
     * Keyed by the definition's ID, so two definitions sharing an ID compete for the same slot.
     */
    private final ConcurrentMap<Integer, Service<?, ?, InternalSession>> services =
        new ConcurrentHashMap<>();

    @Override
    public <C, R> void add(
            ServiceDefinition<C, R> definition,
            Service<C, R, InternalSession> service) {
        // The registry holds the logging wrapper, so get returns that wrapper, never the instance
        // passed in.
        final Service<C, R, InternalSession> wrappedService = LoggingService.create(service);
        // putIfAbsent makes check-and-insert atomic. The first registration wins and any duplicate
        // throws, even from another thread.
        final Service<?, ?, InternalSession> existingService = services.putIfAbsent(definition.getID(), wrappedService);
        if (existingService != null) {
            throw new IllegalStateException("Existing implementation registered for "
                + definition
                + " ["
                + services.get(definition.getID())
                + "]");
        }
    }

    @Override
    public Service<?, ?, InternalSession> get(int serviceId) {
        return services.get(serviceId);
    }

    /**
     * Package-private, not part of MutableServiceRegistry.
     */
    int size() {
        return services.size();
    }

}
