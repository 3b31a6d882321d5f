package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * A helper interface allowing to call a supplied behaviour if the local instance owns partition 0,
 * or alternatively route the request to partition 0's owner.
 */
public interface Partition0ServiceRouter {
    /**
     * Calls {@code toExecute} if the local instance is the owner of partition 0,
     * or alternatively routes the request to the partition 0 owner using
     * {@link DispatchToPartitionOwner#routeToPartitionOwner(SessionDescription, ServiceDefinition, Object, int)}.
     *
     * @param session session on whose behalf this is to be forwarded
     * @param service the service definition
     * @param command the command
     * @param toExecute code to call if locally available
     *
     * @param <T> command type
     * @param <R> response type
     *
     * @return a future for the result
     */
    <T, R> CompletableFuture<R> callOrRoute(
            SessionDescription session,
            ServiceDefinition<T, R> service,
            T command,
            Partition0Callable<R> toExecute);

    /**
     * An interface that supplies a result, yet may throw
     * {@link NotPartitionOwnerException}.
     *
     * @param <T> result type
     */
    @FunctionalInterface
    interface Partition0Callable<T> {
        /**
         * The handling method.
         *
         * @return the results
         *
         * @throws NotPartitionOwnerException
         * thrown if the local instance no longer owns partition 0
         */
        CompletableFuture<T> call() throws NotPartitionOwnerException;
    }
}
