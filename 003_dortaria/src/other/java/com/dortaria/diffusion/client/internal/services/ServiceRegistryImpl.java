/*
 * Holds at most one command service per service definition, wrapping each in a
 * LoggingCommandService before storing it. Listeners are told about services as they are added. A
 * new listener is added first and then given every service already stored, so it learns of both
 * past and future registrations.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A standard service registry.
 *
 */
@ThreadSafe
public final class ServiceRegistryImpl implements MutableServiceRegistry {

    /**
     * ConcurrentHashMap rejects null keys, so add or get with a null definition throws
     * NullPointerException.
     */
    private final ConcurrentMap<ServiceDefinition<?, ?>,
        CommandService<?, ?, InternalSession>> services =
        new ConcurrentHashMap<>();

    private final ListenerSupport<MutableServiceRegistry.Listener>
        listeners = new COWListListenerSupport<>();

    @Override
    public <C, R> void add(
            final ServiceDefinition<C, R> definition,
            final CommandService<C, R, InternalSession> service)
            throws IllegalArgumentException {

        final CommandService<C, R, InternalSession> wrappedService =
                LoggingCommandService.create(service);

        // putIfAbsent makes the check and the insert one atomic step. Of two concurrent adds for a
        // definition only one succeeds, and the other throws IllegalStateException naming the
        // service already held.
        CommandService<?, ?, InternalSession> existingService =
            services.putIfAbsent(definition, wrappedService);

        if (existingService != null) {
            throw new IllegalStateException(
                "Existing implementation registered for "
                    + definition + " ["
                    + services.get(definition) + "]");
        }

        listeners.apply(new ListenerSupport.Informer<Listener>() {

            @Override
            public void inform(Listener listener) {
                // Listeners receive the service as passed to add, not the logging wrapper stored
                // in the map.
                listener.service(definition, service);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> CommandService<C, R, InternalSession> get(
        final ServiceDefinition<C, R> definition) {

        // Returns null for an unregistered definition. The cast holds because add stores each
        // service under a definition with the same C and R.
        return (CommandService<C, R, InternalSession>) services.get(definition);
    }

    @Override
    public Iterator<ServiceDefinition<?, ?>> iterator() {
        // The key-set iterator is weakly consistent: it does not throw on concurrent adds, and it
        // may or may not show them.
        return services.keySet().iterator();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void addListener(final MutableServiceRegistry.Listener listener) {
        // The listener is added before the replay, so a service added concurrently may be reported
        // to it twice. Only the new listener receives the replay; earlier listeners are not
        // informed again.
        listeners.add(listener);
        // The replay hands over the stored logging wrappers taken from the map.
        Set<ServiceDefinition<?, ?>> defs = services.keySet();
        for (ServiceDefinition<?, ?> def : defs) {
            listener.service(
                    def,
                    (CommandService) services.get(def));
        }
    }
}
