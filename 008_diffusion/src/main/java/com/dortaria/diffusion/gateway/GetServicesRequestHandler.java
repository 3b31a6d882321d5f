/*
 * Builds the list of known services with their current configuration. For each service in the
 * registry it asks that service's own stream for its configuration through a throwaway responder.
 * It then combines the captured configuration with the id and description from the service detail.
 * The result is returned as an already completed stage.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Handler for {@link GatewayRequestType#GET_SERVICES} requests.
 */
@Immutable
final class GetServicesRequestHandler implements GatewayRequestHandler<GetServicesRequest> {

    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the {@link GatewayRegistry}.
     */
    GetServicesRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public CompletionStage<GatewayResponse> handleRequest(
        GetServicesRequest request,
        Gateway.RequestStream requestStream) {

        final List<Gateway.Service> services = theRegistry.getServices();
        final List<Gateway.ServiceDetail> serviceDetails = new ArrayList<>();
        // Services are visited in the registry's list order, and the detail list keeps that order.
        services.forEach(service -> {
            final ServiceConfigurationResponder configurationResponder =
                new ServiceConfigurationResponder();
            // The captured configuration is read as soon as getConfiguration returns. A stream
            // that responds only later leaves configuration null in that service's detail.
            service.getRequestStream().getConfiguration(configurationResponder);

            final Gateway.ServiceDetail serviceDetail = service.getDetail();
            serviceDetails.add(
                new GatewayServiceDetail(
                    serviceDetail.getId(),
                    serviceDetail.getDescription(),
                    configurationResponder.configuration));
        });
        return
            CompletableFuture.completedFuture(
                new GetServicesResponse(serviceDetails));
    }

    /**
     * Used only to capture a configuration string. The schema is dropped, and this responder is
     * never returned as a stage.
     */
    private static final class ServiceConfigurationResponder
        extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        /**
         * Stays null until respond runs, and is set again on each call.
         */
        private String configuration;

        @Override
        public void respond(String schemaResponse, String configurationResponse) {
            configuration = configurationResponse;
        }
    }
}
