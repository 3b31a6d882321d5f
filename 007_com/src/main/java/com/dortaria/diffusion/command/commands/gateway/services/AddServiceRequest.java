/*
 * Carries the detail of the service to add. The type is always ADD_SERVICE, so equality and hash
 * code come from the detail alone.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the addition of a service. Its type is always ADD_SERVICE.
 */
@Immutable
public final class AddServiceRequest implements GatewayRequest {

    private final Gateway.ServiceDetail theServiceDetail;

    /**
     * Stores the detail as given, with no check. hashCode and equals call methods on it, so they
     * need a non-null detail.
     */
    public AddServiceRequest(Gateway.ServiceDetail serviceDetail) {
        theServiceDetail = serviceDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.ADD_SERVICE;
    }

    public Gateway.ServiceDetail getServiceDetail() {
        return theServiceDetail;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: requests with equal details have equal hash codes.
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so only another AddServiceRequest with an equal detail is equal.
        if (!(obj instanceof AddServiceRequest)) return false;
        return theServiceDetail.equals(((AddServiceRequest) obj).theServiceDetail);
    }

    @Override
    public String toString() {
        return "AddServiceRequest [ServiceDetail=" + theServiceDetail + "]";
    }
}
