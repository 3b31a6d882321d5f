package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request for the configuration of a gateway. It holds no data, so the single instance serves.
 */
@Immutable
public final class GetConfigurationRequest implements GatewayRequest {

    /**
     * The request.
     */
    public static final GetConfigurationRequest GET_CONFIGURATION_REQUEST = new GetConfigurationRequest();

    private GetConfigurationRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_CONFIGURATION;
    }

    @Override
    public String toString() {
        return "GetConfigurationRequest";
    }
}
