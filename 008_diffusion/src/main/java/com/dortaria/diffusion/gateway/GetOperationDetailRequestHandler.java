/*
 * Answers requests for one operation's detail. It passes the operation name from the request,
 * together with a responder, to the stream's getOperationDetail, and returns the responder as the
 * stage. When the stream calls respond, the detail is wrapped in a response tagged with the
 * original request type. This lets one instance serve both the general and the service-specific
 * request.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_OPERATION_DETAIL} and
 * {@link GatewayRequestType#GET_SERVICE_OPERATION_DETAIL} requests.
 */
@Immutable
final class GetOperationDetailRequestHandler implements GatewayRequestHandler<OperationDetailRequest> {

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        OperationDetailRequest request,
        Gateway.RequestStream requestStream) {

        final OperationDetailResponderImpl result =
            new OperationDetailResponderImpl(request.getType());
        // The operation name is forwarded as given. Any check that the name exists is left to the
        // stream, which answers through the responder.
        requestStream.getOperationDetail(request.getOperationName(), result);
        return result;
    }

    private static final class OperationDetailResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.OperationDetailResponder {

        private final GatewayRequestType theRequestType;

        private OperationDetailResponderImpl(GatewayRequestType requestType) {
            theRequestType = requestType;
        }

        /**
         * A null detail throws NullPointerException out of the stream's call rather than
         * completing the stage.
         */
        @Override
        public void respond(Gateway.OperationDetail operationDetail) {
            // Cast selects the GatewayResponse overload
            respond(
                (GatewayResponse) new GetOperationDetailResponse(
                    theRequestType,
                    Objects.requireNonNull(operationDetail, "operationDetail is null")));
        }
    }
}
