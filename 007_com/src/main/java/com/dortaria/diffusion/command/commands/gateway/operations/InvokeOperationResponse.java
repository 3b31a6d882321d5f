/*
 * Carries the output string of an invoked operation with the request type it answers. It is
 * immutable and works as both a gateway response and an operation response.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class InvokeOperationResponse implements GatewayResponse, GatewayControl.OperationResponse {

    private final GatewayRequestType theRequestType;
    private final String theOutput;

    public InvokeOperationResponse(
        GatewayRequestType requestType,
        String output
    ) {
        theRequestType = requestType;
        theOutput = output;
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public String getOutput() {
        return theOutput;
    }

    /**
     * Two responses are equal when the request types are the same reference and the outputs match
     * under Objects.equals, which also treats two null outputs as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InvokeOperationResponse)) return false;
        InvokeOperationResponse other = (InvokeOperationResponse) o;
        return theRequestType == other.theRequestType
            && Objects.equals(theOutput, other.theOutput);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOutput);
    }

    /**
     * Only the output is printed; the request type is left out.
     */
    @Override
    public String toString() {
        return "OperationResponse [Output=" + theOutput + "]";
    }

}
