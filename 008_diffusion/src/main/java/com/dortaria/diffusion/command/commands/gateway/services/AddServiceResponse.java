/*
 * Wraps the service detail returned when a gateway service is added. Its request type is fixed,
 * and equality and hashing both delegate to that detail.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Response to an ADD_SERVICE gateway request. Equality and hash depend only on the service
 * detail, so the detail must be non-null.
 */
@Immutable
public final class AddServiceResponse implements GatewayResponse {

    private final Gateway.ServiceDetail theServiceDetail;

    public AddServiceResponse(Gateway.ServiceDetail detail) {
        theServiceDetail = detail;
    }

    @Override
    public GatewayRequestType getType() {
        // This is the same for every instance, whatever the detail.
        return GatewayRequestType.ADD_SERVICE;
    }

    public Gateway.ServiceDetail getServiceDetail() {
        return theServiceDetail;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, which compares only the detail, so responses with equal details
        // hash alike.
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Because the class is final, this admits only AddServiceResponse objects, and it rejects
        // null before the detail is compared.
        if (!(obj instanceof AddServiceResponse)) {
            return false;
        }
        final AddServiceResponse other = (AddServiceResponse) obj;
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        return "AddServiceResponse [ServiceDetail=" + theServiceDetail + "]";
    }

}
