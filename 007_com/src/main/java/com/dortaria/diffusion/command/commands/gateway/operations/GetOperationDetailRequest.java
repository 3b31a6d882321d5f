/*
 * Carries the name of one operation whose detail is requested. The type is fixed, and equality and
 * hash code rest on the name alone.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Immutable request for the detail of a named operation. Its type is always
 * GET_OPERATION_DETAIL.
 */
@Immutable
public final class GetOperationDetailRequest implements OperationDetailRequest {

    private final String theOperationName;

    /**
     * Stores the name as given, with no check. hashCode and equals call methods on it, so they
     * need a non-null name.
     */
    public GetOperationDetailRequest(String operationName) {
        theOperationName = operationName;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_OPERATION_DETAIL;
    }

    @Override
    public String getOperationName() {
        return theOperationName;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two requests with equal names have equal hash codes.
        return theOperationName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The class is final, so only another GetOperationDetailRequest can be equal, and only
        // when its name is equal.
        if (!(obj instanceof GetOperationDetailRequest)) return false;
        return theOperationName.equals(((GetOperationDetailRequest) obj).theOperationName);
    }

    @Override
    public String toString() {
        return "GetOperationDetailRequest [OperationName=" + theOperationName + "]";
    }
}
