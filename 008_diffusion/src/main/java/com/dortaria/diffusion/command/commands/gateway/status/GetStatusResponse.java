/*
 * Status reply holding a request type and a list of gateway status items, acting both as a gateway
 * response and as a client status. The list is copied on construction and wrapped read-only, so
 * the caller's list and this object stay independent, and getStatusItems hands out a view that
 * cannot be changed.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetStatusResponse implements GatewayResponse, GatewayControl.ClientStatus {

    private final GatewayRequestType theRequestType;
    private final List<Gateway.StatusItem> statusItems;

    public GetStatusResponse(GatewayRequestType requestType, List<Gateway.StatusItem> statusItems) {
        theRequestType = requestType;
        // Copying before wrapping means later edits to the argument do not show through; a null
        // argument fails here.
        this.statusItems = Collections.unmodifiableList(new ArrayList<>(statusItems));
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public List<Gateway.StatusItem> getStatusItems() {
        return statusItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetStatusResponse)) {
            return false;
        }

        GetStatusResponse that = (GetStatusResponse) o;

        return theRequestType == that.theRequestType &&
            Objects.equals(statusItems, that.statusItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, statusItems);
    }

    @Override
    public String toString() {
        // Only the items are printed; the request type is left out.
        return "ClientStatus [" + statusItems + ']';
    }

}
