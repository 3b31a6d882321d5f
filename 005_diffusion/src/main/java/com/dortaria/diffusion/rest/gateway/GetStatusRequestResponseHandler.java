/*
 * Turns a GET into a parameterless status request and writes the response's status items as a JSON
 * array. getGatewayRequest only checks the HTTP method and returns a shared request constant.
 * convertToJsonString casts the response and hands the item list straight to Jackson, with no
 * wrapping object. The handler keeps no state, and the package uses the single instance held in
 * GET_STATUS_REQUEST_RESPONSE_HANDLER.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A handler to handle the responses from GetStatus commands
 *
 */
@Immutable
public class GetStatusRequestResponseHandler extends GatewayClientRequestResponseHandler {
    /**
     * The singleton instance of this class.
     */
    static final GetStatusRequestResponseHandler GET_STATUS_REQUEST_RESPONSE_HANDLER =
        new GetStatusRequestResponseHandler();

    /**
     * Package-private constructor
     */
    /*package*/ GetStatusRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest request, ObjectMapper objectMapper)
        throws RequestValidationException {
        GatewayHTTPRequestValidator.validateHttpMethod(request, HTTPMethod.GET);
        // The status request takes no parameters, so the same constant serves every call.
        return GetStatusRequest.GET_STATUS_REQUEST;
    }

    @Override
    public String convertToJsonString(
        HTTPRequest request,
        GatewayResponse response,
        ObjectMapper objectMapper)
        throws JsonProcessingException {

        // The cast relies on the response matching the request built above; any other
        // GatewayResponse type throws ClassCastException.
        GetStatusResponse getStatusResponse = (GetStatusResponse) response;
        List<Gateway.StatusItem> statusItems = getStatusResponse.getStatusItems();
        // The list itself is serialized, so the REST body is a bare JSON array, and an empty list
        // gives [].
        return objectMapper.writeValueAsString(statusItems);
    }
}
