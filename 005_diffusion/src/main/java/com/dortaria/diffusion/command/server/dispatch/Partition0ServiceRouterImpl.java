package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link Partition0ServiceRouter}.
 * <p>
 * This class is thread-safe.
 */
@ThreadSafe
public final class Partition0ServiceRouterImpl implements Partition0ServiceRouter {
    /**
     * Supplier of default route to partition owners.
     */
    private final DispatchToPartitionOwnerSupplier theDispatchToPartitionOwnerSupplier;
    /**
     * The partition owners.
     */
    private final PartitionOwners thePartitionOwners;

    /**
     * Constructor.
     *
     * @param dispatchToPartitionOwnerSupplier
     * supplier of default route to partition owners.
     * @param partitionOwners
     * the partition owners
     */
    public Partition0ServiceRouterImpl(
        DispatchToPartitionOwnerSupplier dispatchToPartitionOwnerSupplier,
        PartitionOwners partitionOwners) {
        theDispatchToPartitionOwnerSupplier = dispatchToPartitionOwnerSupplier;
        thePartitionOwners = partitionOwners;
    }

    /**
     * Route command to the owner of partition 0.
     *
     * @param session session on whose behalf this is to be forwarded
     * @param service the service definition
     * @param command the command
     * @param <C> command type
     * @param <R> response type
     *
     * @return the route result
     */
    private <C, R> CompletableFuture<R> route(
            SessionDescription session,
            ServiceDefinition<C, R> service,
            C command) {

        // The target is always partition 0. The supplier is asked for a dispatcher on every routed
        // call rather than once at construction.
        return theDispatchToPartitionOwnerSupplier.get().routeToPartitionOwner(
            session,
            service,
            command,
            0);
    }

    @Override
    public <T, R> CompletableFuture<R> callOrRoute(
            SessionDescription session,
            ServiceDefinition<T, R> service,
            T command,
            Partition0Callable<R> toExecute) {

        // A null result means partition 0 is not owned locally
        CompletableFuture<R> result = thePartitionOwners.forPartition(0, (generation, owned) ->
            {
                try {
                    // Returning null tells the code below that partition 0 is not owned locally,
                    // so the request is routed remotely instead.
                    if(!owned) {
                        return null;
                    }

                    return toExecute.call();
                }
                catch(NotPartitionOwnerException e) {
                    // Ownership can move between the owned check and the call. That case becomes a
                    // failed ClusterRepartitionException future rather than falling back to remote
                    // routing.
                    return CompletableFutures.<R>failedFuture(new ClusterRepartitionException(
                        "Failed to route request to local server because partion 0 owner changed"));
                }
            });

        if(result == null) {
            // Remote routing starts only after forPartition has returned, never from inside its
            // callback.
            result = route(session, service, command);
        }

        return result;
    }
}
