/*
 * Carries one gateway service detail as the reply to an update-service request, and always reports
 * its type as UPDATE_SERVICE. Equality, hashing and the string form all delegate to the wrapped
 * detail, so two responses are equal exactly when their details are equal.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

@Immutable
public final class UpdateServiceResponse implements GatewayResponse {

    /**
     * Must be non-null, because hashCode and equals call methods on it directly.
     */
    private final Gateway.ServiceDetail theServiceDetail;

    public UpdateServiceResponse(Gateway.ServiceDetail detail) {
        theServiceDetail = detail;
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
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UpdateServiceResponse)) {
            return false;
        }
        final UpdateServiceResponse other = (UpdateServiceResponse) obj;
        // Only the details are compared, since every instance of this class has the same type.
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        return "UpdateServiceResponse [ServiceDetail=" + theServiceDetail + "]";
    }

}
