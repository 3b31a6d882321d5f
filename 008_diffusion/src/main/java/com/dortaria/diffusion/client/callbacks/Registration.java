package com.dortaria.diffusion.client.callbacks;

import java.util.concurrent.CompletableFuture;

/**
 * A registration of a handler with the server.
 */
public interface Registration {

    /**
     * Ask the server to remove the registration.
     *
     * @return a future that completes when the server has removed it
     */
    CompletableFuture<?> close();
}
