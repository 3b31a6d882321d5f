/*
 * Builds a GetServiceStatusRequest for one service from a GET gateway HTTP request, after
 * GatewayHTTPRequestValidator checks the method and the service id. The remaining status handling
 * is inherited from GetStatusRequestResponseHandler and reached through one shared instance.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link GetStatusRequestResponseHandler} for gateway request
 * {@link GetServiceStatusRequest}.
 */
@Immutable
public final class ServiceStatusRequestResponseHandler extends GetStatusRequestResponseHandler {

    static final ServiceStatusRequestResponseHandler SERVICE_STATUS_REQUEST_RESPONSE_HANDLER =
            new ServiceStatusRequestResponseHandler();

    private ServiceStatusRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(
            HTTPRequest httpRequest, ObjectMapper unused)
            throws RequestValidationException {
        // Only GET is accepted; any other method ends the call with RequestValidationException
        // before the service id is examined.
        GatewayHTTPRequestValidator.validateHttpMethod(
                httpRequest, HTTPMethod.GET);
        Gateway.ServiceId serviceId = GatewayHTTPRequestValidator
                .validateServiceId(httpRequest);
        // The ObjectMapper is not needed, because a status request carries nothing but the
        // validated service id.
        return new GetServiceStatusRequest(serviceId);
    }
}
