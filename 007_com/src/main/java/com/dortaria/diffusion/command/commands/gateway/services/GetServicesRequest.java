package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request for the services of a gateway. It holds no data, so the single instance serves.
 */
@Immutable
public final class GetServicesRequest implements GatewayRequest {

    /**
     * The request.
     */
    public static final GetServicesRequest GET_SERVICES_REQUEST = new GetServicesRequest();

    private GetServicesRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICES;
    }

    @Override
    public String toString() {
        return "GetServicesRequest";
    }
}
