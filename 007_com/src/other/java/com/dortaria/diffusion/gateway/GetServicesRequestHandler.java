/*
 * Answers a "get services" request from the registry's list of services rather than from the
 * request stream passed in, which is not used. For each service it asks that service's own request
 * stream for its configuration and captures the reply in a per-service responder. It then builds a
 * detail from the service's id and description and the captured configuration. All details go back
 * in a single response.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The request handler for "get services"
 */
@Immutable
final class GetServicesRequestHandler implements GatewayRequestHandler<GetServicesRequest> {

    private final GatewayRegistry theRegistry;

    GetServicesRequestHandler(
        GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void handleRequest(GetServicesRequest request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        final List<Gateway.Service> services = theRegistry.getServices();

        final List<Gateway.ServiceDetail> serviceDetails = new ArrayList<>();
        services.forEach(
            service -> {
                // A fresh responder per service keeps configurations apart; its field is read
                // straight after getConfiguration returns, so the detail holds whatever has been
                // stored by then.
                final ServiceConfigurationResponder configurationResponder = new ServiceConfigurationResponder(callback);
                service
                    .getRequestStream()
                    .getConfiguration(configurationResponder);

                final Gateway.ServiceDetail serviceDetail = service.getDetail();
                serviceDetails.add(
                    new GatewayServiceDetail(
                        serviceDetail.getId(),
                        serviceDetail.getDescription(),
                        configurationResponder.configuration));
            });

        // Sent once after the loop; with no registered services the response carries an empty
        // list.
        callback.respond(new GetServicesResponse(serviceDetails));
    }

    private static final class ServiceConfigurationResponder extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        /**
         * Set only by respond; stays null until the request stream answers.
         */
        private String configuration;

        private ServiceConfigurationResponder(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(String schemaResponse, String configurationResponse) {
            configuration = configurationResponse;
        }
    }
}
