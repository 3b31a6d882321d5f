package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

/**
 * Supports the update of a security store.
 *
 */
public interface SecurityStoreFeature extends Feature {
    /**
     * Sends a script to update a security store.
     *
     * @param script the script to be applied to update the store
     * @return a {@link CompletableFuture} which completes when the update has been processed
     */
    CompletableFuture<?> updateStore(String script);
}
