package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.rest.RequestResponseHandler;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * This class is responsible for the rest-to-java conversion of gateway client requests.
 */
@SuppressWarnings("squid:S1610")
public abstract class GatewayClientRequestResponseHandler implements
    RequestResponseHandler<GatewayClientRequest, GatewayResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public final GatewayClientRequest getRequest(HTTPRequest httpRequest, ObjectMapper objectMapper) throws
        RequestValidationException {

        // The client session id is checked first, so a missing or malformed id is reported before
        // the subclass reads anything else.
        InternalSessionId internalSessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);

        // Every gateway request is wrapped with the target client's session id. getRequest is
        // final, so subclasses only supply the inner request.
        return new GatewayClientRequest(
            internalSessionId,
            getGatewayRequest(httpRequest, objectMapper));
    }

    /**
     * This get the specific {@link GatewayRequest} for the given {@code httpRequest}.
     *
     * @param httpRequest {@link HTTPRequest} to extract request parameters from
     * @param objectMapper {@link ObjectMapper}
     * @return {@link GatewayRequest}
     * @throws RequestValidationException when the {@code httpRequest} is malformed or incorrect.
     */
    protected abstract GatewayRequest getGatewayRequest(HTTPRequest httpRequest, ObjectMapper objectMapper)
        throws RequestValidationException;
}
