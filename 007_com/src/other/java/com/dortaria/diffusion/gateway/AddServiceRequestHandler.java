package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Handles {@link AddServiceRequest} from the Diffusion server.
 *
 */
@Immutable
final class AddServiceRequestHandler implements GatewayRequestHandler<AddServiceRequest> {
    /**
     * The registry.
     */
    private final GatewayRegistry theRegistry;

    /**
     * Create a new instance.
     *
     * @param registry the registry
     */
    AddServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void handleRequest(
        AddServiceRequest request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        // The type check comes before the duplicate check, so a service of an unknown type is
        // reported as an unsupported type even if its ID matches. Each failure returns at once,
        // and the request stream never sees the request.
        Gateway.ServiceDetail detail = request.getServiceDetail();
        Gateway.ServiceId serviceId = detail.getId();
        String serviceType = serviceId.getType();
        if (!theRegistry.hasServiceType(serviceType)) {
            callback.fail(ErrorReasonException.REJECTED_REQUEST, "Service type '" + serviceType + "' is not supported");
            return;
        }
        // This check and the later registry update are separate locked calls. If a duplicate
        // appears in between, it is caught again by GatewayRegistry.addService in respond.
        if (theRegistry.hasService(serviceId)) {
            callback.fail(ErrorReasonException.REJECTED_REQUEST, "Service '" + serviceId + "' already exists");
            return;
        }

        ((Gateway.ServiceRequestStream)requestStream).addService(
            serviceType,
            serviceId.getName(),
            detail.getDescription(),
            detail.getConfiguration(),
            new AddServiceResponderImpl(callback));
    }

    /**
     * {@link Gateway.AddServiceResponder} that sends a success {@link AddServiceResponse} response to the server
     * if {@link #respond(Gateway.Service)} is called, and updates the registry.
     *
     */
    private final class AddServiceResponderImpl extends AbstractGatewayResponder
        implements Gateway.AddServiceResponder {
        /**
         * Create a new instance.
         *
         * @param callback the callback to use to send the command response
         */
        private AddServiceResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
            // The callback is the one used to report success or failure of this add request to the
            // server.
            super(callback);
        }

        @Override
        public void respond(Gateway.Service service) {
            // The registry is updated before the success response is sent. If the service is null,
            // or the registry rejects it (duplicate, undeclared type, or a ServiceRequestStream),
            // the exception propagates and no success response is sent.
            theRegistry.addService(Objects.requireNonNull(service, "service is null"));
            respond(new AddServiceResponse(service.getDetail()));
        }
    }
}
