/*
 * Answers a "get operation detail" request by passing the requested operation name to the request
 * stream together with a responder. The responder holds the request type and callback, and it
 * turns the detail the stream supplies into a response tagged with that type. The handler itself
 * keeps no state, and the reply is sent only when the stream calls respond.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;
import com.dortaria.diffusion.command.receiver.CommandService;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request handler for "get operation detail".
 */
@Immutable
final class GetOperationDetailRequestHandler implements GatewayRequestHandler<OperationDetailRequest> {

    @Override
    public void handleRequest(
        OperationDetailRequest request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        // The operation name is taken from the request as is; which operation it resolves to is up
        // to the request stream.
        requestStream
            .getOperationDetail(
                request.getOperationName(),
                new OperationDetailResponderImpl(
                    request.getType(),
                    callback));
    }

    private static final class OperationDetailResponderImpl extends AbstractGatewayResponder
        implements Gateway.OperationDetailResponder {

        /**
         * Echoed back in the response so the caller can match it to the request type.
         */
        private final GatewayRequestType theRequestType;

        private OperationDetailResponderImpl(
            GatewayRequestType requestType,
            CommandService.ServiceCallback<GatewayResponse> callback) {

            super(callback);
            theRequestType = requestType;
        }

        @Override
        public void respond(final Gateway.OperationDetail operationDetail) {
            respond(
                new GetOperationDetailResponse(
                    theRequestType,
                    Objects.requireNonNull(operationDetail, "operationDetail is null")));
        }
    }
}
