/*
 * Lists the gateway service types as an immutable response whose request type is always
 * GET_SERVICE_TYPES. It also serves as the client view of service types.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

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
public final class GetServiceTypesResponse implements GatewayResponse, GatewayControl.ClientServiceTypes {

    private final List<Gateway.ServiceType> theServiceTypes;

    public GetServiceTypesResponse(List<Gateway.ServiceType> serviceTypes) {
        // The input list is copied and then wrapped as unmodifiable, so the caller can reuse its
        // own list without affecting this response. Passing null makes the copy throw
        // NullPointerException.
        theServiceTypes = Collections.unmodifiableList(new ArrayList<>(serviceTypes));
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_TYPES;
    }

    @Override
    public List<Gateway.ServiceType> getServiceTypes() {
        return theServiceTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetServiceTypesResponse)) return false;
        final GetServiceTypesResponse other = (GetServiceTypesResponse) o;
        // Equality and hashing depend only on the list, compared element by element in order.
        return Objects.equals(theServiceTypes, other.theServiceTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServiceTypes);
    }

    @Override
    public String toString() {
        return "ClientServiceTypes [" + theServiceTypes + "]";
    }

}
