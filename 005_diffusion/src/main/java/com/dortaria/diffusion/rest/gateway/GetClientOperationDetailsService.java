/*
 * Plugs client-level lookups into the shared operation-detail flow of GetOperationDetailsService.
 * validateRequest checks that the request is a GET and reads the client session ID into a
 * ClientRequestDataHolder. The base class passes that holder to createOperationsRequest once, then
 * to createOperationDetailRequest once for each operation name in the list response. Every request
 * is addressed to the same client session, so a client exposing N operations costs one list
 * request plus N detail requests. Unlike the service variant, the holder carries no service ID.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * A REST service that is responsible for sending client operation detail requests via the gateway and returning the
 * responses.
 *
 */
@ThreadSafe
public final class GetClientOperationDetailsService extends GetOperationDetailsService {

    /**
     * Constructor.
     *
     * @param restClientManager manages the existing REST client sessions
     * @param objectMapper mapper to perform conversions to/from JSON objects
     * @param commandRequestSender used to send commands to be processed by the system
     */
    public GetClientOperationDetailsService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<GatewayClientRequest, GatewayResponse, RestClient> commandRequestSender) {
        super(restClientManager, objectMapper, commandRequestSender);
    }

    @Override
    protected RequestDataHolder validateRequest(HTTPRequest httpRequest)
        throws RequestValidationException {
        // The method check runs before the session ID is read, so a request that fails both checks
        // is reported for its method.
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        InternalSessionId internalSessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        return new ClientRequestDataHolder(internalSessionId);
    }

    @Override
    protected GatewayClientRequest createOperationsRequest(RequestDataHolder requestDataHolder) {
        // The list request has no per-call data, so the shared GET_OPERATIONS_REQUEST constant is
        // used and only the target session varies.
        return new GatewayClientRequest(requestDataHolder.getInternalSessionId(),
            GetOperationsRequest.GET_OPERATIONS_REQUEST);
    }

    @Override
    protected GatewayClientRequest createOperationDetailRequest(RequestDataHolder requestDataHolder,
                                                                String operationName) {
        // Called once per listed operation; a client reporting "reset" and "stop" yields two of
        // these requests to the same session, differing only in the name.
        return new GatewayClientRequest(
            requestDataHolder.getInternalSessionId(),
            new GetOperationDetailRequest(operationName));
    }

    /**
     * Built once per HTTP request by validateRequest and reused by the base class for the list
     * request and every detail request, so its single field is final.
     */
    static class ClientRequestDataHolder implements RequestDataHolder {
        private final InternalSessionId internalSessionId;

        ClientRequestDataHolder(InternalSessionId internalSessionId) {
            this.internalSessionId = internalSessionId;
        }

        @Override
        public InternalSessionId getInternalSessionId() {
            return internalSessionId;
        }
    }
}
