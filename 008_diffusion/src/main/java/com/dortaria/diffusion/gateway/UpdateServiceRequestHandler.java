/*
 * Updates an existing service. An id the registry does not know fails through the responder
 * without contacting the stream. A known id is sent to the main stream with its new description
 * and configuration. When the stream answers with the updated service, the registry entry is
 * replaced and the stage completes with that service's detail.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#UPDATE_SERVICE} requests.
 */
@Immutable
final class UpdateServiceRequestHandler implements GatewayRequestHandler<UpdateServiceRequest> {

    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the {@link GatewayRegistry}.
     */
    UpdateServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        UpdateServiceRequest request,
        Gateway.RequestStream requestStream) {

        final Gateway.ServiceDetail detail = request.getServiceDetail();
        final Gateway.ServiceId serviceId = detail.getId();
        final UpdateServiceResponderImpl result = new UpdateServiceResponderImpl();
        // The service id comes from the submitted detail, so the request carries no separate id. A
        // service can only be updated under the type and name it already has.
        if (!theRegistry.hasService(serviceId)) {
            result.fail("Service '" + serviceId + "' is not known");
        }
        else {
            ((Gateway.ServiceRequestStream) requestStream).updateService(
                serviceId.getType(),
                serviceId.getName(),
                detail.getDescription(),
                detail.getConfiguration(),
                result);

        }

        return result;
    }

    /**
     * Declared non-static so that respond can replace the service in the enclosing handler's
     * registry.
     */
    private final class UpdateServiceResponderImpl
        extends AbstractGatewayResponder
        implements Gateway.UpdateServiceResponder {

        @Override
        public void respond(Gateway.Service service) {
            // Replace the service in the registry
            theRegistry.replaceService(Objects.requireNonNull(service, "service is null"));

            respond(new UpdateServiceResponse(service.getDetail()));
        }
    }

}
