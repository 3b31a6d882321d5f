/*
 * Answers requests for the list of operations. It gives the stream's getOperations a responder
 * that also serves as the returned stage. The stream's later call to respond completes that stage
 * with a response tagged with the original request type, so both the general and the
 * service-specific form are handled.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_OPERATIONS} and
 * {@link GatewayRequestType#GET_SERVICE_OPERATIONS} requests.
 */
@Immutable
final class GetOperationsRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        GatewayRequest request,
        Gateway.RequestStream requestStream) {

        final OperationsResponderImpl result =
            new OperationsResponderImpl(request.getType());
        requestStream.getOperations(result);
        return result;
    }

    private static final class OperationsResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.OperationsResponder {

        private final GatewayRequestType theRequestType;

        private OperationsResponderImpl(GatewayRequestType requestType) {
            theRequestType = requestType;
        }

        @Override
        public void respond(List<Gateway.Operation> operations) {
            // A null list from the stream is sent as an empty list, so callers never receive null
            // operations. The list is otherwise passed on as supplied.
            respond(
                new GetOperationsResponse(
                    theRequestType,
                    operations == null ? Collections.emptyList() : operations));
        }
    }
}
