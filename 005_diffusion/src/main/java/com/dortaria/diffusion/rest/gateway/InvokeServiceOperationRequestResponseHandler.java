/*
 * Turns a POST gateway HTTP request into an InvokeServiceOperationRequest naming a service, an
 * operation and an optional text payload. GatewayHTTPRequestValidator checks the method, the
 * operation name and the service id in turn. A single package-visible instance is shared, and the
 * rest of the request and response handling comes from
 * InvokeClientOperationRequestResponseHandler.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Implementation of
 * {@link InvokeClientOperationRequestResponseHandler} for gateway request for
 * a particular service component.
 */
@Immutable
public final class InvokeServiceOperationRequestResponseHandler
        extends InvokeClientOperationRequestResponseHandler {

    static final InvokeServiceOperationRequestResponseHandler INVOKE_SERVICE_OPERATION_REQUEST_RESPONSE_HANDLER =
            new InvokeServiceOperationRequestResponseHandler();

    InvokeServiceOperationRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(
            HTTPRequest httpRequest, ObjectMapper unused)
            throws RequestValidationException {
        // The method is checked first, so a non-POST request fails with RequestValidationException
        // before the operation name or service id is read.
        GatewayHTTPRequestValidator.validateHttpMethod(
                httpRequest,
                HTTPMethod.POST);
        String operationName =
                GatewayHTTPRequestValidator
                        .validateOperationName(httpRequest);
        byte[] content = httpRequest.getContent();
        Gateway.ServiceId serviceId =
                GatewayHTTPRequestValidator.validateServiceId(httpRequest);
        // A missing body stays null rather than becoming an empty string. Otherwise the bytes are
        // decoded as UTF-8, so the bytes 0x68 0x69 give the payload "hi".
        return new InvokeServiceOperationRequest(
                serviceId,
                operationName,
                content == null ? null : new String(content, StandardCharsets.UTF_8));
    }
}
