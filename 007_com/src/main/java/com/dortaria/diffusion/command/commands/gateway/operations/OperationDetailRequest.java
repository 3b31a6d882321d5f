package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

/**
 * A gateway request for the detail of a named operation.
 */
public interface OperationDetailRequest extends GatewayRequest {

    /**
     * @return the operation name
     */
    String getOperationName();
}
