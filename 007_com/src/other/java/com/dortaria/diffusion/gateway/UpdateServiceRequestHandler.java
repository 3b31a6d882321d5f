/*
 * Handles an "update service" request for a service already in the registry. The request's service
 * detail supplies the id, description and new configuration. An unknown id is rejected at once;
 * otherwise the update is passed to the request stream, which must be a service request stream.
 * When that stream reports the updated service, the registry entry is replaced and the new detail
 * is returned.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The request handler for "update service"
 */
@Immutable
final class UpdateServiceRequestHandler implements GatewayRequestHandler<UpdateServiceRequest> {

    private final GatewayRegistry theRegistry;

    UpdateServiceRequestHandler(
        GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void handleRequest(UpdateServiceRequest request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        final Gateway.ServiceDetail detail = request.getServiceDetail();
        final Gateway.ServiceId serviceId = detail.getId();

        // An unknown service fails with REJECTED_REQUEST and the request stream is never
        // contacted.
        if (!theRegistry.hasService(serviceId)) {
            callback.fail(ErrorReasonException.REJECTED_REQUEST, "Service '" + serviceId + "' is not known");
            return;
        }

        ((Gateway.ServiceRequestStream) requestStream).updateService(
            serviceId.getType(),
            serviceId.getName(),
            detail.getDescription(),
            detail.getConfiguration(),
            new UpdateServiceResponderImpl(callback));
    }

    /**
     * Not static, so respond can reach the handler's registry.
     */
    private final class UpdateServiceResponderImpl extends AbstractGatewayResponder
        implements Gateway.UpdateServiceResponder {

        private UpdateServiceResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(Gateway.Service service) {
            // The registry is updated before the response is sent, so it already holds the new
            // service when the reply goes out; a null service throws before either step.
            theRegistry.replaceService(Objects.requireNonNull(service, "service is null"));
            respond(new UpdateServiceResponse(service.getDetail()));
        }
    }
}
