/*
 * Holds one command service per service definition for a session and tells listeners about each
 * service. Services are stored in a concurrent map, wrapped by LoggingCommandService. add fails if
 * the definition is already present. A listener is told about the services already stored as well
 * as each one added afterwards.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A store of the services registered with the session.
 *
 */
@ThreadSafe
public final class ServiceRegistryImpl implements MutableServiceRegistry {

    /**
     * The current services.
     */
    private final ConcurrentMap<ServiceDefinition<?, ?>, CommandService<?, ?, InternalSession>> services =
        new ConcurrentHashMap<ServiceDefinition<?, ?>, CommandService<?, ?, InternalSession>>();

    /**
     * The listeners for this registry.
     */
    private final ListenerSupport<Listener> listeners = new COWListListenerSupport<Listener>();

    /**
     * Constructor.
     */
    public ServiceRegistryImpl() {
    }

    @Override
    public <C, R> void add(
        final ServiceDefinition<C, R> definition, CommandService<C, R, InternalSession> service)
        throws IllegalArgumentException {

        // The stored service is the logging wrapper, while listeners informed below receive the
        // service as passed in.
        final CommandService<C, R, InternalSession> wrappedService = LoggingCommandService.create(service);

        // putIfAbsent makes the duplicate check and the insert one atomic step, so of two
        // concurrent adds for one definition exactly one succeeds.
        final CommandService<?, ?, InternalSession> existingService =
            services.putIfAbsent(definition, wrappedService);

        if (existingService != null) {
            // The message shows the service already stored, since the new one was not inserted.
            throw new IllegalStateException("Existing implementation registered for " + definition + " ["
                + services.get(definition) + "]");
        }

        listeners.apply(new ListenerSupport.Informer<MutableServiceRegistry.Listener>() {
            @Override
            public void inform(Listener listener) {
                listener.service(definition, service);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> CommandService<C, R, InternalSession> get(ServiceDefinition<C, R> definition) {
        // The cast holds because add stores a service only under a definition with the same C and
        // R types; an unknown definition gives null.
        return (CommandService<C, R, InternalSession>) services.get(definition);
    }

    @Override
    public void addListener(Listener listener) {

        // Adding the listener before the loop means a service added during the loop is still
        // reported to it by add.
        listeners.add(listener);

        // Only the new listener is told about the existing services.
        for (ServiceDefinition<?, ?> definition : services.keySet()) {
            listener.service(definition, services.get(definition));
        }
    }

    @Override
    public Iterator<ServiceDefinition<?, ?>> iterator() {
        // The key set of ConcurrentHashMap gives a weakly consistent iterator, so iterating does
        // not throw if services are added meanwhile.
        return services.keySet().iterator();
    }
}
