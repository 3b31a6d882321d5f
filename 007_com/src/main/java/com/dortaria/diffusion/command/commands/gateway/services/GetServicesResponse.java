/*
 * Lists gateway service details as an immutable response whose request type is always
 * GET_SERVICES. It can also be used as the client view of services.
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
public final class GetServicesResponse implements GatewayResponse, GatewayControl.ClientServices {

    private final List<Gateway.ServiceDetail> theServices;

    public GetServicesResponse(List<Gateway.ServiceDetail> services) {
        // The list is copied before it is wrapped, so later edits to the caller's list stay out of
        // this response, and the returned view rejects changes. An empty list yields an empty
        // response.
        theServices = Collections.unmodifiableList(new ArrayList<>(services));
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICES;
    }

    @Override
    public List<Gateway.ServiceDetail> getServices() {
        return theServices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetServicesResponse)) return false;
        GetServicesResponse other = (GetServicesResponse) o;
        // The request type is constant, so only the lists are compared, in order.
        return Objects.equals(theServices, other.theServices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServices);
    }

    @Override
    public String toString() {
        return "ClientServices [" + theServices + "]";
    }
}
