package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;

import java.util.concurrent.CompletableFuture;

/**
 * Invocation of "set session properties" is processed the peer that owns the
 * session referred to in the request.
 *
 */
@FunctionalInterface
public interface SetSessionPropertiesClusteringStrategy {

    /**
     * Invoke "set session properties", passing the request to the peer that
     * owns the specified session.
     *
     * @param command
     *            request
     * @return the result, obtained from an invocation of "set session
     *         properties" on a remote peer
     */
    CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest command);

}
