package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;

import java.util.concurrent.CompletableFuture;

/**
 * Invocation of "getting session properties" is processed the peer that owns
 * the session referred to in the request.
 *
 */
@FunctionalInterface
public interface GetSessionPropertiesClusteringStrategy {

    /**
     * Invoke "get session properties", passing the request to the peer that
     * owns the specified session
     *
     * @param command
     *            request
     * @return the result, obtained from an invocation of "get session
     *         properties" on a remote peer
     */
    CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest command);

}
