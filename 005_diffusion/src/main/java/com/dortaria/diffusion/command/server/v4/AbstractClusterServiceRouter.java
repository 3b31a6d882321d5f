/*
 * Decides, per service ID, whether a command goes through a registered ServiceRoutingHandler or
 * runs on this server. Each constructor merges handlers into one map: any handlers a subclass
 * supplies, plus a common set that sends security, system authentication, topic view, metric
 * collector and remote server commands to the owner of partition 0. The map is then flattened into
 * an array indexed by service ID. routeRequest tries routeRemotely first and falls back to the
 * LocalServiceRouter only when no handler exists for the ID. Neither field changes after
 * construction.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwner;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.jcip.annotations.Immutable;

/**
 * A base implementation of {@link ServiceRouter} that routes commands with a
 * registered handler through that handler and handles all other commands
 * locally.
 */
@Immutable
/* package */ abstract class AbstractClusterServiceRouter implements ServiceRouter {

    /**
     * Holds one slot per service ID from 0 to the largest registered ID. Slots with no handler
     * hold null, so every lookup needs both a length check and a null check.
     */
    private final ServiceRoutingHandler<?, ?>[] serviceHandlers;
    private final ServiceRouter localRouter;

    /* package */ AbstractClusterServiceRouter(DispatchToPartitionOwner partitionOwnerDispatcher) {
        this.serviceHandlers = convertHandlersToArray(
            commonHandlers(partitionOwnerDispatcher));
        this.localRouter = new LocalServiceRouter();
    }

    /* package */ AbstractClusterServiceRouter(
        Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> handlers,
        DispatchToPartitionOwner partitionOwnerDispatcher) {
        final Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> allHandlers = new HashMap<>();
        allHandlers.putAll(handlers);
        // The common handlers are added last, so a supplied handler whose key equals a common
        // definition is replaced by the partition 0 handler.
        allHandlers.putAll(commonHandlers(partitionOwnerDispatcher));

        this.serviceHandlers = convertHandlersToArray(allHandlers);
        this.localRouter = new LocalServiceRouter();
    }

    /**
     * Sizes the array from the largest ID and places each handler at its own ID. For example,
     * definitions with IDs 3 and 7 give an array of length 8 with handlers at 3 and 7 and null
     * elsewhere. If two definitions share an ID, whichever the map iterates later overwrites the
     * other.
     */
    private static ServiceRoutingHandler<?, ?>[] convertHandlersToArray(
        Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> handlers) {
        final OptionalInt largestId = handlers.keySet()
            .stream()
            .mapToInt(ServiceDefinition::getID)
            .max();

        if (largestId.isPresent()) {
            final ServiceRoutingHandler<?, ?>[] serviceRoutingHandlers =
                new ServiceRoutingHandler[largestId.getAsInt() + 1];
            handlers.forEach(
                (serviceDefinition, function) -> serviceRoutingHandlers[serviceDefinition.getID()] = function);
            return serviceRoutingHandlers;
        }

        // An empty map yields an empty array, which sends every request to the local router.
        return new ServiceRoutingHandler[0];
    }

    @Override
    public final <C, R> void routeRequest(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException {
        // routeRemotely reads nothing from the input when it returns false, so the local router
        // still receives the untouched command bytes.
        if (!routeRemotely(
            serviceId,
            commandSerialiser,
            responseSerialiser,
            service,
            session,
            input,
            callback)) {
            localRouter.routeRequest(
                serviceId,
                commandSerialiser,
                responseSerialiser,
                service,
                session,
                input,
                callback);
        }
    }

    /**
     * Routes a request through its registered handler if one is available.
     * @return {@code true} if routed, otherwise {@code false}
     */
    private <C, R> boolean routeRemotely(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException {
        // IDs at or past the array length have no handler and are handled locally.
        if (serviceId < serviceHandlers.length) {
            final ServiceRoutingHandler<C, R> handler = getHandler(serviceId);
            if (handler != null) {
                handler.routeRequest(
                    serviceId,
                    commandSerialiser,
                    responseSerialiser,
                    service,
                    session,
                    input,
                    callback);
                // Returning true tells routeRequest that the handler now owns the request, so it
                // must not also run locally.
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private <C, R> ServiceRoutingHandler<C, R> getHandler(int serviceId) {
        // The cast is unchecked. Nothing here verifies the types, so correctness depends on each
        // handler being stored under the ID of the definition whose command and response types it
        // serves.
        return (ServiceRoutingHandler<C, R>) serviceHandlers[serviceId];
    }

    /**
     * Builds a fresh map on each call. Every entry gets its own RouteToPartition0, and all of them
     * share the one dispatcher passed in.
     */
    private static Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> commonHandlers(
        DispatchToPartitionOwner partitionOwnerDispatcher) {
        final Map<ServiceDefinition<?, ?>, ServiceRoutingHandler<?, ?>> handlers = new HashMap<>();
        handlers.put(
            CommonServices.UPDATE_SECURITY,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.CREATE_TOPIC_VIEW,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.REMOVE_TOPIC_VIEW,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.PUT_SESSION_METRIC_COLLECTOR,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.REMOVE_SESSION_METRIC_COLLECTOR,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.PUT_TOPIC_METRIC_COLLECTOR,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.CREATE_REMOTE_SERVER,
            new RouteToPartition0<>(partitionOwnerDispatcher));

        handlers.put(
            CommonServices.REMOVE_REMOTE_SERVER,
            new RouteToPartition0<>(partitionOwnerDispatcher));
        return handlers;
    }

}
