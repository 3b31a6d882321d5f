/*
 * Names the one service whose status is requested. The type is fixed, and equality and hash code
 * come from the service id alone.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the status of one service. Its type is always GET_SERVICE_STATUS.
 */
@Immutable
public final class GetServiceStatusRequest implements ServiceGatewayRequest {

    private final Gateway.ServiceId theServiceId;

    /**
     * Stores the id as given, with no check. hashCode and equals call methods on it, so they need
     * a non-null id.
     */
    public GetServiceStatusRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_STATUS;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Equals the id's hash, which keeps it consistent with equals for requests with equal ids.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so only another GetServiceStatusRequest with an equal id is equal,
        // even where hashes collide.
        if (!(obj instanceof GetServiceStatusRequest)) return false;
        return theServiceId.equals(((GetServiceStatusRequest) obj).theServiceId);
    }

    @Override
    public String toString() {
        return "GetServiceStatusRequest [ServiceId=" + theServiceId + "]";
    }
}
