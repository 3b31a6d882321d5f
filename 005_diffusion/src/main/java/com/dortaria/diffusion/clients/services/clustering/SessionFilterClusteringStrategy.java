package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Invoking the "session filter" service is sent to all available cluster peers.
 * <p>
 * The value of using the clustered control service is that it permits the
 * control client service to be the sole entry point for access and management
 * of the clustered diffusion server, i.e. even if diffusion cluster was running
 * on forty five servers, with the once control client you can introspect and
 * manage the whole cluster as though it were one server.
 * <p>
 * The complication being that while "session filter" could be called on any
 * server in the cluster, its results should include all sessions across the
 * whole cluster, which sever the request was delegated to ensuring sessions are
 * filtered exactly once and delegated to a server based on its indexes where
 * the expression should be applied.
 *
 */
@FunctionalInterface
public interface SessionFilterClusteringStrategy {

    /**
     * Invoke a 'session filter' query on all cluster peers and sum the matching
     * session count from each.
     *
     * @param service
     *            the session filter service that must be invoked on the remote
     *            peers
     *
     * @param command
     *            payload to send to the remote peers
     * @return the sum of the matching sessions from all peers in the cluster
     */
    <C> CompletableFuture<Integer> invokeSessionFilterService(
        ServiceDefinition<C, CountOrParserErrors> service,
        C command);

}
