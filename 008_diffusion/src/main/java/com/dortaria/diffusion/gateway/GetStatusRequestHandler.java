/*
 * Answers status requests. It gives the stream's getStatus a responder that is also the returned
 * stage. When the stream calls respond with its status items, the stage completes with a response
 * that carries the original request type. One instance therefore covers both the general and the
 * service-specific request.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_STATUS} and
 * {@link GatewayRequestType#GET_SERVICE_STATUS} requests.
 */
@Immutable
final class GetStatusRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        GatewayRequest request,
        Gateway.RequestStream requestStream) {

        final StatusResponderImpl result =
            new StatusResponderImpl(request.getType());
        requestStream.getStatus(result);
        return result;
    }

    private static final class StatusResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.StatusResponder {

        private final GatewayRequestType theRequestType;

        private StatusResponderImpl(GatewayRequestType requestType) {
            theRequestType = requestType;
        }

        @Override
        public void respond(List<Gateway.StatusItem> statusItems) {
            // A null item list becomes an empty list, so the response always holds a list. An
            // empty status and a null status look the same to the requester.
            respond(
                new GetStatusResponse(
                    theRequestType,
                    statusItems == null ? Collections.emptyList() : statusItems));
        }
    }
}
