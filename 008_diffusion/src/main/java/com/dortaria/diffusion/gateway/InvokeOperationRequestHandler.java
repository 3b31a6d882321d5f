/*
 * Runs an operation on the chosen stream. It passes the operation name, the request's input and a
 * responder to invokeOperation, and returns the responder as the stage. When the stream calls
 * respond with its output, the stage completes with a response tagged with the original request
 * type.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.InvocationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponse;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#INVOKE_OPERATION} and
 * {@link GatewayRequestType#INVOKE_SERVICE_OPERATION} requests.
 */
@Immutable
final class InvokeOperationRequestHandler implements
    GatewayRequestHandler<InvocationRequest> {

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        InvocationRequest request,
        Gateway.RequestStream requestStream) {

        final InvocationResponderImpl result =
            new InvocationResponderImpl(request.getType());
        // Name and input are forwarded exactly as received. Validation and execution belong to the
        // stream.
        requestStream.invokeOperation(request.getOperationName(), request.getInput(), result);
        return result;
    }

    private static final class InvocationResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.InvocationResponder {

        private final GatewayRequestType theRequestType;

        private InvocationResponderImpl(GatewayRequestType requestType) {
            theRequestType = requestType;
        }

        @Override
        public void respond(String output) {
            // The output is passed on unchecked, so a null output goes into the response as null,
            // unlike the list-based handlers.
            respond(
                new InvokeOperationResponse(
                    theRequestType,
                    output));
        }
    }
}
