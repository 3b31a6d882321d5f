package com.dortaria.diffusion.command.commands.gateway;

/**
 * A response from a gateway.
 */
public interface GatewayResponse {

    /**
     * @return the type of the request answered
     */
    GatewayRequestType getType();
}
