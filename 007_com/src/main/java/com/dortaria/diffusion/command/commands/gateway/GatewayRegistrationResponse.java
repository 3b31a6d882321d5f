/*
 * Carries the outcome of a gateway registration: either the accepted client configuration or an
 * error code. Each constructor sets one field and leaves the other null, so callers tell success
 * from failure by checking which getter returns non-null.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Response from a gateway registration request.
 *
 */
@Immutable
public final class GatewayRegistrationResponse {

    private final GatewayClient theGatewayClient;
    private final Gateway.GatewayRegistrationException.ErrorCode theErrorCode;

    /**
     * Constructor.
     *
     * @param gatewayClient the client configuration.
     */
    public GatewayRegistrationResponse(GatewayClient gatewayClient) {
        theGatewayClient = gatewayClient;
        // A success response has no error code, and toString uses this null to pick which form to
        // print.
        theErrorCode = null;
    }

    /**
     * Constructor.
     *
     * @param errorCode the registration error code.
     */
    public GatewayRegistrationResponse(Gateway.GatewayRegistrationException.ErrorCode errorCode) {
        theGatewayClient = null;
        // A failure response carries no client, so getGatewayClient returns null for it.
        theErrorCode = errorCode;
    }

    public GatewayClient getGatewayClient() {
        return theGatewayClient;
    }

    public Gateway.GatewayRegistrationException.ErrorCode getErrorCode() {
        return theErrorCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theGatewayClient, theErrorCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayRegistrationResponse)) {
            return false;
        }
        final GatewayRegistrationResponse other = (GatewayRegistrationResponse) obj;
        // Objects.equals handles the null field that every response has, so two failures with the
        // same code compare equal.
        return
            Objects.equals(theGatewayClient, other.theGatewayClient) &&
            Objects.equals(theErrorCode, other.theErrorCode);
    }

    @Override
    public String toString() {
        if (theErrorCode == null) {
            return "GatewayRegistrationResponse [Gateway Client=" + theGatewayClient + "]";
        }
        else {
            return "GatewayRegistrationResponse [Error=" + theErrorCode + "]";
        }
    }
}
