package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.commands.routing.AbstractBroadcastToAllPartitionsResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Allows a command to be routed to all partitions of the cluster.
 */
public interface DispatchToAllPartitions {
    /**
     * Send a command for execution for all partitions and return the collected results.
     *
     * @param service the command service
     * @param command the command
     * @param <C> the command type
     * @param <R> the response type
     *
     * @return a future granting access to the responses of this operation
     */
    <C, R extends AbstractBroadcastToAllPartitionsResult> CompletableFuture<List<R>> broadcastToAllPartitions(
            final ServiceDefinition<C, R> service,
            final C command);
}
