/*
 * Turns a POST naming an operation into an InvokeOperationRequest and returns the operation's
 * output as the REST body. getGatewayRequest checks the method, takes the operation name from the
 * request and decodes the body as UTF-8 to use as the operation's input. convertToJsonString does
 * no JSON work at all and passes the output string through unchanged. The handler keeps no state,
 * and the package uses the single instance held in
 * INVOKE_CLIENT_OPERATION_REQUEST_RESPONSE_HANDLER.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponse;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.exception.RequestValidationException;

import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * A handler to handle the responses from InvokeClientOperation commands
 *
 */
@Immutable
public class InvokeClientOperationRequestResponseHandler extends GatewayClientRequestResponseHandler {
    /**
     * The singleton instance of this class.
     */
    static final InvokeClientOperationRequestResponseHandler INVOKE_CLIENT_OPERATION_REQUEST_RESPONSE_HANDLER =
        new InvokeClientOperationRequestResponseHandler();

    /**
     * Package-private constructor
     */
    /*package*/ InvokeClientOperationRequestResponseHandler() {
    }

    @Override
    protected GatewayRequest getGatewayRequest(HTTPRequest request, ObjectMapper objectMapper)
        throws RequestValidationException {
        // Unlike the read handlers this needs POST, since the invocation input travels in the
        // request body.
        GatewayHTTPRequestValidator.validateHttpMethod(request, HTTPMethod.POST);

        // The name is checked before the body is read, so a request with a bad name is rejected
        // regardless of its content.
        String operationName = GatewayHTTPRequestValidator.validateOperationName(request);
        byte[] content = request.getContent();
        // A missing body becomes a null input rather than an empty string; body bytes of {"x":1}
        // become the string {"x":1}.
        return new InvokeOperationRequest(operationName,
            content == null ? null : new String(content, StandardCharsets.UTF_8));
    }

    @Override
    public String convertToJsonString(
        HTTPRequest request,
        GatewayResponse response,
        ObjectMapper objectMapper)
        throws JsonProcessingException {

        InvokeOperationResponse operationResponse = (InvokeOperationResponse) response;
        // The output string is returned as is, without going through objectMapper, so the body is
        // exactly the text the operation produced.
        return operationResponse.getOutput();
    }
}
