package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

/**
 * A gateway request to invoke a named operation.
 */
public interface InvocationRequest extends GatewayRequest {

    /**
     * @return the operation name
     */
    String getOperationName();

    /**
     * @return the operation input, may be null
     */
    String getInput();
}
