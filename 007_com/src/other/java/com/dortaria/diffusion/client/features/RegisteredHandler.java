package com.dortaria.diffusion.client.features;

import java8.util.concurrent.CompletableFuture;

/**
 * A handler registered with the server for the Topic Tree.
 */
@Deprecated
public interface RegisteredHandler {

    /**
     * Closes this handler.
     *
     * @return a {@link CompletableFuture} that will complete once the operation
     * has been processed.
     */
    CompletableFuture<?> close();
}
