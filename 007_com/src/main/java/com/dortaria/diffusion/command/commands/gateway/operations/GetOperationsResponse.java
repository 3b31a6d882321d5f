/*
 * Bundles a request type with a list of gateway operations as an immutable response. The response
 * also serves as the client view of available operations.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetOperationsResponse implements GatewayResponse, GatewayControl.ClientOperations {

    private final GatewayRequestType theRequestType;
    private final List<Gateway.Operation> theOperations;

    public GetOperationsResponse(GatewayRequestType requestType, List<Gateway.Operation> operations) {
        theRequestType = requestType;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show here, and the view returned by getOperations cannot be changed. A null list makes
        // the ArrayList constructor throw NullPointerException. An empty list gives an empty
        // response.
        theOperations = Collections.unmodifiableList(new ArrayList<>(operations));
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public List<Gateway.Operation> getOperations() {
        return theOperations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetOperationsResponse)) return false;
        GetOperationsResponse other = (GetOperationsResponse) o;
        // List equality depends on order, so operations [a, b] and [b, a] make unequal responses.
        return theRequestType == other.theRequestType
            && Objects.equals(theOperations, other.theOperations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOperations);
    }

    @Override
    public String toString() {
        return "ClientOperations [" + theOperations + "]";
    }

}
