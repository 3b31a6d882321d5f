/*
 * Plugs service-level lookups into the shared operation-detail flow of GetOperationDetailsService.
 * validateRequest checks that the request is a GET, then reads the client session ID and a service
 * ID, and packs both into a ServiceRequestDataHolder. The base class passes that holder to
 * createOperationsRequest once and to createOperationDetailRequest once per listed operation. Both
 * create methods downcast the holder to read the service ID. The cast holds because the base class
 * hands them the very object this class's validateRequest returned.
 */
package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.rest.RestClient;
import com.dortaria.diffusion.rest.RestClientManager;
import com.dortaria.diffusion.rest.exception.RequestValidationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * A REST service that is responsible for sending service operation detail requests via the gateway and returning the
 * responses.
 *
 */
@ThreadSafe
public final class GetServiceOperationDetailsService extends GetOperationDetailsService {

    /**
     * Constructor.
     *
     * @param restClientManager manages the existing REST client sessions
     * @param objectMapper mapper to perform conversions to/from JSON objects
     * @param commandRequestSender used to send commands to be processed by the system
     */
    public GetServiceOperationDetailsService(
        RestClientManager restClientManager,
        ObjectMapper objectMapper,
        CommandService<GatewayClientRequest, GatewayResponse, RestClient> commandRequestSender) {
        super(restClientManager, objectMapper, commandRequestSender);
    }

    @Override
    protected RequestDataHolder validateRequest(HTTPRequest httpRequest) throws RequestValidationException {
        // The checks run in this order (method, session, service), so the first one that fails
        // decides which error the caller sees.
        GatewayHTTPRequestValidator.validateHttpMethod(httpRequest, HTTPMethod.GET);
        InternalSessionId internalSessionId = GatewayHTTPRequestValidator.validateClientSessionId(httpRequest);
        // Extra to the client variant: operations are listed per service, so the service ID is
        // needed alongside the session that hosts it.
        Gateway.ServiceId serviceId = GatewayHTTPRequestValidator.validateServiceId(httpRequest);
        // Bundles both values so that the signature-fixed create methods can reach the service ID.
        return new ServiceRequestDataHolder(internalSessionId, serviceId);
    }

    @Override
    protected GatewayClientRequest createOperationsRequest(RequestDataHolder requestDataHolder) {
        // Safe only because this class's validateRequest built the holder; a holder of any other
        // type would throw ClassCastException.
        ServiceRequestDataHolder serviceOperationsRequest = (ServiceRequestDataHolder) requestDataHolder;
        // Lists operations of one service within the client session, unlike the client variant's
        // shared constant, because the service ID varies per call.
        return new GatewayClientRequest(
            serviceOperationsRequest.getInternalSessionId(),
            new GetServiceOperationsRequest(serviceOperationsRequest.getServiceId()));
    }

    @Override
    protected GatewayClientRequest createOperationDetailRequest(RequestDataHolder requestDataHolder,
                                                                String operationName) {
        ServiceRequestDataHolder serviceOperationsRequest = (ServiceRequestDataHolder) requestDataHolder;
        // Both the service ID and the operation name are needed; e.g. operation "restart" of
        // service S becomes a detail request for (S, "restart") on the same session.
        return new GatewayClientRequest(
            serviceOperationsRequest.getInternalSessionId(),
            new GetServiceOperationDetailRequest(serviceOperationsRequest.getServiceId(), operationName));
    }

    /**
     * One per HTTP request; immutable, so it can be reused by the list request and every detail
     * request.
     */
    static class ServiceRequestDataHolder implements RequestDataHolder {
        private final InternalSessionId internalSessionId;
        private final Gateway.ServiceId serviceId;

        ServiceRequestDataHolder(InternalSessionId internalSessionId, Gateway.ServiceId serviceId) {
            this.internalSessionId = internalSessionId;
            this.serviceId = serviceId;
        }

        @Override
        public InternalSessionId getInternalSessionId() {
            return internalSessionId;
        }

        /**
         * Package-private and not part of RequestDataHolder, which is why callers must cast to
         * reach it.
         */
        Gateway.ServiceId getServiceId() {
            return serviceId;
        }
    }
}
