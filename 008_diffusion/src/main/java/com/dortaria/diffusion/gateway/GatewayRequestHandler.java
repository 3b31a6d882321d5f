package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

import java.util.concurrent.CompletionStage;

/**
 * A handler for gateway requests.
 *
 * @param <T> the type of {@link GatewayRequest} that can be handled.
 */
interface GatewayRequestHandler<T extends GatewayRequest> {

    /**
     * Handle a request.
     *
     * @param request the request to be handled.
     * @param requestStream the request stream to use.
     * @return a {@link CompletionStage} that completes with the {@link GatewayResponse}
     */
    CompletionStage<GatewayResponse> handleRequest(T request, Gateway.RequestStream requestStream);
}
