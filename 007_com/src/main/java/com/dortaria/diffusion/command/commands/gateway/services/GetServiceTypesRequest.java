package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request for the service types a gateway supports. It holds no data, so the single instance serves.
 */
@Immutable
public final class GetServiceTypesRequest implements GatewayRequest {

    /**
     * The request.
     */
    public static final GetServiceTypesRequest GET_SERVICE_TYPES_REQUEST = new GetServiceTypesRequest();

    private GetServiceTypesRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_TYPES;
    }

    @Override
    public String toString() {
        return "GetServiceTypesRequest";
    }
}
