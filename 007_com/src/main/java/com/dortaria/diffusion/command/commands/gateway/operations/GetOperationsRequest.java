package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request for the operations of a gateway. It holds no data, so the single instance serves.
 */
@Immutable
public final class GetOperationsRequest implements GatewayRequest {

    /**
     * The request.
     */
    public static final GetOperationsRequest GET_OPERATIONS_REQUEST = new GetOperationsRequest();

    private GetOperationsRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_OPERATIONS;
    }

    @Override
    public String toString() {
        return "GetOperationsRequest";
    }
}
