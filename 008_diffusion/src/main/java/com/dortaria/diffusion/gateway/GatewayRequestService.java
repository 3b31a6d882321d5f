/*
 * Routes each gateway request to a handler chosen by its request type, after picking the request
 * stream the handler should talk to. The constructor fills a type-to-handler map once. Several
 * general and service-specific types share one handler instance, because the handler only sees the
 * stream it is given. onRequest takes the main stream from the registry and checks that it exists.
 * For types that need service support it checks the stream supports services, then swaps in the
 * named service's own stream where the type is service-specific. Any failure along the way comes
 * back as a failed future rather than a thrown exception.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Gateway request service
 *
 */
@Immutable
public final class GatewayRequestService implements
    Service<GatewayRequest, GatewayResponse, InternalSession> {

    private static final I18nLogger LOG =
        I18nLogger.getLogger(GatewayRequestService.class);

    /**
     * Filled only in the constructor and read by onRequest. A type with no entry makes get return
     * null, so the handleRequest call throws NullPointerException. That is caught below and
     * returned as a RejectedRequestException.
     */
    private final Map<GatewayRequestType, GatewayRequestHandler> theRequestHandlers
        = new HashMap<>();
    /**
     * Shared with the service-management handlers, so they all see the same set of services.
     */
    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     *
     * @param registry the registry.
     */
    public GatewayRequestService(GatewayRegistry registry) {
        theRegistry = registry;

        // The five handlers are created once so that each can be registered under both its general
        // type and its service-specific type further down.
        final GetConfigurationRequestHandler getConfigurationRequestHandler =
            new GetConfigurationRequestHandler();
        final GetStatusRequestHandler getStatusRequestHandler =
            new GetStatusRequestHandler();
        final GetOperationsRequestHandler getOperationsRequestHandler =
            new GetOperationsRequestHandler();
        final GetOperationDetailRequestHandler getOperationDetailRequestHandler =
            new GetOperationDetailRequestHandler();
        final InvokeOperationRequestHandler invokeOperationRequestHandler =
            new InvokeOperationRequestHandler();
        // configuration
        theRequestHandlers.put(
            GatewayRequestType.GET_CONFIGURATION,
            getConfigurationRequestHandler);
        // status
        theRequestHandlers.put(
            GatewayRequestType.GET_STATUS,
            getStatusRequestHandler);
        // operations
        theRequestHandlers.put(
            GatewayRequestType.GET_OPERATIONS,
            getOperationsRequestHandler);
        theRequestHandlers.put(
            GatewayRequestType.GET_OPERATION_DETAIL,
            getOperationDetailRequestHandler);
        theRequestHandlers.put(
            GatewayRequestType.INVOKE_OPERATION,
                invokeOperationRequestHandler);
        // services
        theRequestHandlers.put(
            GatewayRequestType.ADD_SERVICE, new AddServiceRequestHandler(registry));
        theRequestHandlers.put(
            GatewayRequestType.UPDATE_SERVICE, new UpdateServiceRequestHandler(registry));
        theRequestHandlers.put(
            GatewayRequestType.REMOVE_SERVICE, new RemoveServiceRequestHandler(registry));
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICE_TYPES, new GetServiceTypesRequestHandler(registry));
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICES, new GetServicesRequestHandler(registry));
        // service-specific configuration
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICE_CONFIGURATION,
            getConfigurationRequestHandler);
        // service-specific status
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICE_STATUS,
            getStatusRequestHandler);
        // service-specific operations
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICE_OPERATIONS,
            getOperationsRequestHandler);
        // These service-specific types reuse the same handler instances as the general types
        // above. The difference lies only in the stream that onRequest passes, which belongs to
        // the service named in the request.
        theRequestHandlers.put(
            GatewayRequestType.GET_SERVICE_OPERATION_DETAIL,
            getOperationDetailRequestHandler);
        theRequestHandlers.put(
            GatewayRequestType.INVOKE_SERVICE_OPERATION,
                invokeOperationRequestHandler);
    }

    @Override
    public CompletionStage<GatewayResponse> onRequest(
        InternalSession session,
        GatewayRequest request) {

        // Must have a request stream
        final Gateway.RequestStream mainRequestStream = theRegistry.getRequestStream();
        // Without a main stream nothing can be served, not even service lookups, so the request
        // fails with NO_SUCH_SESSION before the type is examined.
        if (mainRequestStream == null) {
            LOG.debug("There is no request stream");
            return CompletableFuture.failedFuture(
                new ErrorReasonException(
                    ErrorReason.NO_SUCH_SESSION,
                    "Session " + session.getSessionId() + " has no gateway request stream"));
        }

        final GatewayRequestType requestType = request.getType();
        final Gateway.RequestStream requestStream;
        if (requestType.needsServiceSupport()) {
            // RemoveServiceRequestHandler and UpdateServiceRequestHandler cast the stream they
            // receive to Gateway.ServiceRequestStream. This instanceof test is the only check of
            // that type here.
            if (!(mainRequestStream instanceof Gateway.ServiceRequestStream)) {
                return CompletableFuture.failedFuture(
                    new RejectedRequestException(
                        "Session " + session.getSessionId() + " does not support services"));
            }

            if (requestType.isServiceSpecific()) {
                // The cast relies on every service-specific type arriving as a
                // ServiceGatewayRequest. A type that did not would throw ClassCastException
                // outside the try block below.
                final Gateway.ServiceId serviceId = ((ServiceGatewayRequest) request).getServiceId();
                requestStream = theRegistry.getServiceRequestStream(serviceId);
                if (requestStream == null) {
                    return CompletableFuture.failedFuture(
                        new RejectedRequestException(
                            "Session " + session.getSessionId() + " does not have service '" +
                                serviceId + "'"));
                }
            }
            else {
                requestStream = mainRequestStream;
            }
        }
        else {
            requestStream = mainRequestStream;
        }


        try {
            final GatewayRequestHandler requestHandler =
                theRequestHandlers.get(requestType);
            // Handlers are stored under a raw type, so the request is passed unchecked. A
            // RuntimeException thrown while handleRequest runs, including one raised by a
            // responder the stream calls at once, is caught here. One raised after the stage is
            // returned is not caught.
            return requestHandler.handleRequest(request, requestStream);
        }
        catch (final RuntimeException ex) {
            // Logs the main stream even when a service stream was chosen above.
            LOG.error("Exception from " + mainRequestStream, ex);
            return CompletableFuture.failedFuture(
                new RejectedRequestException(ex.toString()));
        }
    }

}
