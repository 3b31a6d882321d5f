/*
 * Describes a request to invoke an operation by name with a string input, as an immutable value
 * whose request type is always INVOKE_OPERATION.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class InvokeOperationRequest implements InvocationRequest {

    private final String theOperationName;
    private final String theInput;

    public InvokeOperationRequest(String operationName, String input) {
        theOperationName = operationName;
        theInput = input;
    }

    /**
     * The type is a constant, not a field, which is why equals and hashCode leave it out.
     */
    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.INVOKE_OPERATION;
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
        return Objects.hash(theOperationName, theInput);
    }

    /**
     * The operation name uses String.equals and must be non-null here. The input may be null, and
     * a null input matches only another null input.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InvokeOperationRequest)) return false;

        InvokeOperationRequest other = (InvokeOperationRequest) obj;
        return theOperationName.equals(other.theOperationName) && Objects.equals(theInput, other.theInput);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [OperationName=" + theOperationName + ", Input=" + theInput + "]";
    }

}
