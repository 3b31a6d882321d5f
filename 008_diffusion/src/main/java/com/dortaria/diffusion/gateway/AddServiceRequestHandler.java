/*
 * Handles a request to add a gateway service. It checks the registry for the service type and for
 * an existing service with the same id, and fails the returned future with a reason if either
 * check fails. Otherwise it passes the detail to the stream's addService with a responder. When
 * the responder gets a service, the service is added to the registry and the future completes with
 * an AddServiceResponse.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * {@link GatewayRequestHandler} for adding services.
 */
@Immutable
final class AddServiceRequestHandler implements GatewayRequestHandler<AddServiceRequest> {

    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the {@link GatewayRegistry}
     */
    AddServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
            AddServiceRequest request, Gateway.RequestStream requestStream) {
        final Gateway.ServiceDetail detail = request.getServiceDetail();
        final Gateway.ServiceId serviceId = detail.getId();
        final String serviceType = serviceId.getType();
        final AddServiceResponderImpl result = new AddServiceResponderImpl();
        if (!theRegistry.hasServiceType(serviceType)) {
            // An unknown type is checked first, so a duplicate id of an unknown type is reported
            // as an unsupported type.
            result.fail(String.format("Service type '%s' is not supported", serviceType));
        }
        else if (theRegistry.hasService(serviceId)) {
            result.fail(String.format("Service '%s' already exists", serviceId));
        }
        else {
            ((Gateway.ServiceRequestStream)requestStream)
                .addService(
                    serviceType,
                    serviceId.getName(),
                    detail.getDescription(),
                    detail.getConfiguration(),
                    result);
        }

        // The responder is itself the returned future, so the outcome arrives whenever fail or
        // respond is called, which may be after this method returns.
        return result;
    }

    /**
     * AddServiceResponder implementation.
     */
    private final class AddServiceResponderImpl extends AbstractGatewayResponder
            implements Gateway.AddServiceResponder {

        @Override
        public void respond(Gateway.Service service) {
            // The registry is updated before the future completes. A null service throws
            // NullPointerException here, and this call does not complete the future.
            theRegistry.addService(Objects.requireNonNull(service, "service is null"));
            super.respond(new AddServiceResponse(service.getDetail()));
        }

    }
}
