/*
 * Wraps one service detail as a gateway request of fixed type, with its hash, equality and text
 * all taken from that detail alone.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Request for the update of a service. Its type is always UPDATE_SERVICE.
 */
@Immutable
public final class UpdateServiceRequest implements GatewayRequest {

    private final Gateway.ServiceDetail theServiceDetail;

    public UpdateServiceRequest(Gateway.ServiceDetail serviceDetail) {
        theServiceDetail = serviceDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.UPDATE_SERVICE;
    }

    public Gateway.ServiceDetail getServiceDetail() {
        return theServiceDetail;
    }

    @Override
    public int hashCode() {
        // The hash comes from the detail alone, so equal details give equal hashes, as equals
        // needs; a null detail makes this throw NullPointerException.
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // This test also rejects null, and the class is final, so no subclass can break symmetry.
        if (!(obj instanceof UpdateServiceRequest)) return false;
        // The type is always the same, so only the details are compared.
        return theServiceDetail.equals(((UpdateServiceRequest) obj).theServiceDetail);
    }

    @Override
    public String toString() {
        return "UpdateServiceRequest [ServiceDetail=" + theServiceDetail + "]";
    }
}
