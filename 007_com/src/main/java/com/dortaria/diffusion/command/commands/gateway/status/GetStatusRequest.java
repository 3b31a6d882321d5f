package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request for the status of a gateway. It holds no data, so the single instance serves.
 */
@Immutable
public final class GetStatusRequest implements GatewayRequest {

    /**
     * The request.
     */
    public static final GetStatusRequest GET_STATUS_REQUEST = new GetStatusRequest();

    private GetStatusRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_STATUS;
    }

    @Override
    public String toString() {
        return "GetStatusRequest";
    }
}
