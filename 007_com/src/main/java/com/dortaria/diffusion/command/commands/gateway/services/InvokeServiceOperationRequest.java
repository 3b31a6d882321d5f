/*
 * Asks one gateway service to invoke a named operation with a string input, as an immutable
 * request whose type is always INVOKE_SERVICE_OPERATION. It combines the service-scoped request
 * view, which exposes the service identifier, with the invocation view, which exposes the
 * operation name and input.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvocationRequest;
import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class InvokeServiceOperationRequest implements ServiceGatewayRequest, InvocationRequest {

    private final Gateway.ServiceId theServiceId;
    private final String theOperationName;
    private final String theInput;

    public InvokeServiceOperationRequest(Gateway.ServiceId serviceId, String operationName, String input) {
        theServiceId = serviceId;
        theOperationName = operationName;
        theInput = input;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.INVOKE_SERVICE_OPERATION;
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
    public String getInput() {
        return theInput;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServiceId, theOperationName, theInput);
    }

    /**
     * The identifier and operation name are compared with their own equals and must be non-null on
     * this instance. The input may be null and then matches only another null input. The constant
     * type is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InvokeServiceOperationRequest)) return false;

        InvokeServiceOperationRequest other = (InvokeServiceOperationRequest) obj;
        return theServiceId.equals(other.theServiceId)
            && theOperationName.equals(other.theOperationName)
            && Objects.equals(theInput, other.theInput);
    }

    /**
     * The simple class name leads the text. With operation op and a null input, for example, the
     * text is InvokeServiceOperationRequest [ServiceId=<identifier text>, OperationName=op,
     * Input=null].
     */
    @Override
    public String toString() {
        return getClass().getSimpleName()
            + " [ServiceId=" + theServiceId
            + ", OperationName=" + theOperationName
            + ", Input=" + theInput
            + "]";
    }

}
