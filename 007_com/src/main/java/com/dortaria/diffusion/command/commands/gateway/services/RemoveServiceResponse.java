package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

import net.jcip.annotations.Immutable;

/**
 * Response to a REMOVE_SERVICE gateway request. It holds no data, so the
 * single instance serves.
 */
@Immutable
public final class RemoveServiceResponse implements GatewayResponse {

    /**
     * The response.
     */
    public static final RemoveServiceResponse REMOVE_SERVICE_RESPONSE =
        new RemoveServiceResponse();

    private RemoveServiceResponse() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.REMOVE_SERVICE;
    }

    @Override
    public String toString() {
        return "RemoveServiceResponse";
    }
}
