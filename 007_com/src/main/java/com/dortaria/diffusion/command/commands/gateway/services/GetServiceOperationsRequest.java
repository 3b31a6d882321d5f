/*
 * Names the one service whose operations are requested. The type is fixed, and equality and hash
 * code depend only on the service id.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the operations of one service. Its type is always GET_SERVICE_OPERATIONS.
 */
@Immutable
public final class GetServiceOperationsRequest implements ServiceGatewayRequest {

    private final Gateway.ServiceId theServiceId;

    /**
     * Stores the id as given, with no check. hashCode and equals need it to be non-null, because
     * both call methods on it.
     */
    public GetServiceOperationsRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_OPERATIONS;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hash codes. Other requests with the same id
        // also share this hash.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so a request of another type with the same id is never equal.
        if (!(obj instanceof GetServiceOperationsRequest)) return false;
        return theServiceId.equals(((GetServiceOperationsRequest) obj).theServiceId);
    }

    @Override
    public String toString() {
        return "GetServiceOperationsRequest [ServiceId=" + theServiceId + "]";
    }
}
