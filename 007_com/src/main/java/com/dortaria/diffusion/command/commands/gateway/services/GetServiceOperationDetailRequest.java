/*
 * Asks for the detail of a named operation on one gateway service, as an immutable request whose
 * type is always GET_SERVICE_OPERATION_DETAIL. The service identifier makes it a service-scoped
 * gateway request. The operation name makes it an operation detail request.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;
import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetServiceOperationDetailRequest implements ServiceGatewayRequest, OperationDetailRequest {

    private final Gateway.ServiceId theServiceId;
    private final String theOperationName;

    public GetServiceOperationDetailRequest(Gateway.ServiceId serviceId, String operationName) {
        theServiceId = serviceId;
        theOperationName = operationName;
    }

    /**
     * The type is constant, so equals and hashCode compare only the identifier and the operation
     * name.
     */
    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_OPERATION_DETAIL;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public String getOperationName() {
        return theOperationName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServiceId, theOperationName);
    }

    /**
     * The identifier and the name are each compared with their own equals, so neither may be null
     * on this instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GetServiceOperationDetailRequest)) return false;

        GetServiceOperationDetailRequest other = (GetServiceOperationDetailRequest) obj;
        return theServiceId.equals(other.theServiceId)
            && theOperationName.equals(other.theOperationName);
    }

    @Override
    public String toString() {
        return "GetServiceOperationDetailRequest [ServiceId=" + theServiceId
            + ", OperationName=" + theOperationName + "]";
    }
}
