package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

/**
 * A gateway request addressed to one service of the gateway.
 */
public interface ServiceGatewayRequest extends GatewayRequest {

    /**
     * @return the service the request is addressed to
     */
    Gateway.ServiceId getServiceId();
}
