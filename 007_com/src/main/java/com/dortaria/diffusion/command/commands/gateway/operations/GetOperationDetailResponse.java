/*
 * Wraps an operation detail together with the request type it answers, so one object serves both
 * as a gateway response and, through delegation, as an operation detail. The description and
 * schema getters forward to the wrapped detail and do not copy its values.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetOperationDetailResponse implements GatewayResponse, Gateway.OperationDetail {

    private final GatewayRequestType theRequestType;
    private final Gateway.OperationDetail theOperationDetail;

    public GetOperationDetailResponse(GatewayRequestType requestType, Gateway.OperationDetail operationDetail) {
        theRequestType = requestType;
        theOperationDetail = operationDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    /**
     * Gives the wrapped detail itself, the same object the delegating getters read from.
     */
    public Gateway.OperationDetail getOperationDetail() {
        return theOperationDetail;
    }

    @Override
    public String getDescription() {
        return theOperationDetail.getDescription();
    }

    @Override
    public String getInputSchema() {
        return theOperationDetail.getInputSchema();
    }

    @Override
    public String getOutputSchema() {
        return theOperationDetail.getOutputSchema();
    }

    /**
     * Equality needs the same request type by reference and a wrapped detail that is equal under
     * its own equals. The wrapped detail must therefore be non-null on this instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetOperationDetailResponse)) return false;
        GetOperationDetailResponse other = (GetOperationDetailResponse) o;
        return theRequestType == other.theRequestType
            && theOperationDetail.equals(other.theOperationDetail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOperationDetail);
    }

    /**
     * The text is exactly the wrapped detail's, so the request type does not appear in it.
     */
    @Override
    public String toString() {
        return theOperationDetail.toString();
    }

}
