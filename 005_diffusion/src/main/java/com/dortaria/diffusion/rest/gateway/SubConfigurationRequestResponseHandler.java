/*
 * Handles one configured entry, identified through validateGeneralServiceId, by HTTP method: GET
 * reads its configuration and DELETE removes it. getGatewayRequest picks the gateway request from
 * the method, and convertToJsonString reads the method again to shape the reply. Both switches
 * must therefore accept the same set of methods.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.rest.exception.RestError;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link GetConfigurationRequestResponseHandler} supporting:
 * {@link GetServiceConfigurationRequest}, {@link RemoveServiceRequest}
 */
@Immutable
public final class SubConfigurationRequestResponseHandler extends GetConfigurationRequestResponseHandler {

    static final SubConfigurationRequestResponseHandler SUB_CONFIGURATION_REQUEST_RESPONSE_HANDLER =
            new SubConfigurationRequestResponseHandler();

    private SubConfigurationRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest httpRequest, ObjectMapper unused)
        throws RequestValidationException {
        String methodName = httpRequest.getMethodName();

        // Matching is exact and case-sensitive, so "get" falls to the default branch. A null
        // method name would throw NullPointerException from the switch itself.
        switch (methodName) {
            case "GET":
                return new GetServiceConfigurationRequest(
                    GatewayHTTPRequestValidator.validateGeneralServiceId(httpRequest));
            case "DELETE":
                // Both branches validate the id the same way; only the request built from it
                // differs.
                Gateway.ServiceId serviceId = GatewayHTTPRequestValidator.validateGeneralServiceId(httpRequest);
                return new RemoveServiceRequest(serviceId);
            default:
                // Other methods, such as POST or PUT, are rejected as a client validation error
                // before any gateway request is made.
                throw new RequestValidationException(RestError.UNSUPPORTED_HTTP_METHOD);
        }
    }

    @Override
    public String convertToJsonString(
        HTTPRequest httpRequest,
        GatewayResponse gatewayResponse,
        ObjectMapper objectMapper) throws JsonProcessingException {
        final String methodName = httpRequest.getMethodName();

        switch (methodName) {
            case "GET":
                // GET replies are rendered by the inherited configuration conversion.
                return super.convertToJsonString(httpRequest, gatewayResponse, objectMapper);
            case "DELETE":
                // A removal answers with an empty body rather than JSON.
                return "";
            default:
                // This branch is reached only if this switch accepts fewer methods than
                // getGatewayRequest does. It is raised as IllegalStateException rather than as a
                // request validation error.
                throw new IllegalStateException(methodName + " http method is not supported");
        }
    }
}
