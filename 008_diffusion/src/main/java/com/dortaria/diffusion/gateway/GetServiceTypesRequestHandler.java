/*
 * Answers the service-types request straight from the registry, without touching the request or
 * the stream. The stage it returns is already complete.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_SERVICE_TYPES} requests.
 */
@Immutable
final class GetServiceTypesRequestHandler implements GatewayRequestHandler<GetServiceTypesRequest> {

    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the {@link GatewayRegistry}.
     */
    GetServiceTypesRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        GetServiceTypesRequest request,
        Gateway.RequestStream requestStream) {

        // Reads the registry at the moment of the request, so the types reflect whatever has been
        // registered by then.
        return
            CompletableFuture.completedFuture(
                new GetServiceTypesResponse(theRegistry.getServiceTypes()));
    }
}
