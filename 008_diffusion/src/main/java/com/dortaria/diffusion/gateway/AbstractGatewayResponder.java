/*
 * Adapts a responder to a future: respond completes it with a GatewayResponse, and fail completes
 * it exceptionally with a RejectedRequestException holding the reason.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Implementation of Responder
 */
/* package */ abstract class AbstractGatewayResponder extends CompletableFuture<GatewayResponse>
            implements Gateway.Responder {

    /*package*/ final void respond(GatewayResponse response) {
        complete(response);
    }

    @Override
    public final void fail(String reason) {
        // Only the first of respond or fail changes the future; later completions are ignored.
        completeExceptionally(new RejectedRequestException(reason));
    }

}
