/*
 * Names the one service to remove. The type is always REMOVE_SERVICE, so two requests are equal
 * exactly when their service ids are equal.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the removal of a service. Its type is always REMOVE_SERVICE.
 */
@Immutable
public final class RemoveServiceRequest implements ServiceGatewayRequest {

    private final Gateway.ServiceId theServiceId;

    /**
     * Stores the id as given, with no check. hashCode and equals call methods on it, so they need
     * a non-null id.
     */
    public RemoveServiceRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.REMOVE_SERVICE;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Uses the id's hash, consistent with equals; requests of other types for the same id hash
        // alike.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so only another RemoveServiceRequest with an equal id matches.
        if (!(obj instanceof RemoveServiceRequest)) return false;
        return theServiceId.equals(((RemoveServiceRequest) obj).theServiceId);
    }

    @Override
    public String toString() {
        return "RemoveServiceRequest [ServiceId=" + theServiceId + "]";
    }
}
