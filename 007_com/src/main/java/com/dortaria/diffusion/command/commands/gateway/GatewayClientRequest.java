package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A gateway request addressed to the gateway client session with the given
 * id.
 */
@Immutable
public final class GatewayClientRequest {

    private final InternalSessionId theSessionId;
    private final GatewayRequest theRequest;

    /**
     * Constructor.
     *
     * @param sessionId the session id of the gateway client
     * @param request the request to send to it
     */
    public GatewayClientRequest(InternalSessionId sessionId, GatewayRequest request) {
        theSessionId = sessionId;
        theRequest = request;
    }

    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    public GatewayRequest getRequest() {
        return theRequest;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessionId, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GatewayClientRequest)) return false;
        final GatewayClientRequest other = (GatewayClientRequest) obj;
        return theSessionId.equals(other.theSessionId) && theRequest.equals(other.theRequest);
    }

    @Override
    public String toString() {
        return "GatewayClientRequest [SessionId=" + theSessionId + ", Request=" + theRequest + "]";
    }
}
