/*
 * Removes a service. If the registry does not know the id, the request succeeds at once. Otherwise
 * it asks the main stream to remove the service by type and name. The registry entry is dropped
 * only when the stream confirms through the responder's respond, which also completes the returned
 * stage.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceResponse;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#REMOVE_SERVICE} requests.
 */
@Immutable
final class RemoveServiceRequestHandler implements GatewayRequestHandler<RemoveServiceRequest> {

    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the {@link GatewayRegistry}.
     */
    RemoveServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        RemoveServiceRequest request,
        Gateway.RequestStream requestStream) {

        final Gateway.ServiceId serviceId = request.getServiceId();
        final RemoveServiceResponderImpl result =
            new RemoveServiceResponderImpl(serviceId);
        // An unknown id still gets the OK response. This uses the inherited respond overload, not
        // the no-argument one, so the registry is not touched and the stream is never asked.
        if (!theRegistry.hasService(serviceId)) {
            result.respond(RemoveServiceResponse.REMOVE_SERVICE_RESPONSE);
        }
        else {
            ((Gateway.ServiceRequestStream) requestStream).removeService(
                serviceId.getType(), serviceId.getName(), result);
        }
        return result;
    }

    /**
     * Declared non-static so that respond can reach the enclosing handler's registry.
     */
    private final class RemoveServiceResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.RemoveServiceResponder {

        private final Gateway.ServiceId theServiceId;

        private RemoveServiceResponderImpl(Gateway.ServiceId serviceId) {
            theServiceId = serviceId;
        }

        /**
         * Removing from the registry before completing the stage means anything that reacts to the
         * OK response already sees the service gone.
         */
        @Override
        public void respond() {
            // The service has gone
            theRegistry.removeService(theServiceId);

            // The response is OK
            respond(RemoveServiceResponse.REMOVE_SERVICE_RESPONSE);
        }
    }

}
