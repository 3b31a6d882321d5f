package com.dortaria.diffusion.command.commands.gateway;

/**
 * A request sent to a gateway.
 */
public interface GatewayRequest {

    /**
     * @return the request type
     */
    GatewayRequestType getType();
}
