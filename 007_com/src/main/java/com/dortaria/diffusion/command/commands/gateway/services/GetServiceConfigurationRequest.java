/*
 * Names the one service whose configuration is requested. As a ServiceGatewayRequest it exposes
 * the service id, and equality and hash code rest on that id alone.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the configuration of one service. Its type is always GET_SERVICE_CONFIGURATION.
 */
@Immutable
public final class GetServiceConfigurationRequest implements ServiceGatewayRequest {

    private final Gateway.ServiceId theServiceId;

    /**
     * Stores the id as given, with no check. hashCode and equals call methods on it, so they need
     * a non-null id.
     */
    public GetServiceConfigurationRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_CONFIGURATION;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Uses the id's own hash, so a GetServiceStatusRequest for the same id hashes alike;
        // equals still keeps the two apart.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so only another GetServiceConfigurationRequest with an equal id
        // matches.
        if (!(obj instanceof GetServiceConfigurationRequest)) return false;
        return theServiceId.equals(((GetServiceConfigurationRequest) obj).theServiceId);
    }

    @Override
    public String toString() {
        return "GetServiceConfigurationRequest [ServiceId=" + theServiceId + "]";
    }
}
