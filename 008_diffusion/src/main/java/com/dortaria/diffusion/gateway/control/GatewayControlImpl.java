/*
 * Implements the gateway control feature on top of five command services, obtained from the
 * session's service locator once, when the feature is built. A request aimed at one gateway client
 * is wrapped, with that client's session id, in a single client-request command, and the generic
 * response is cast to the type that each method promises. Registering, removing and listing
 * clients use their own services and name no target session. Each public method calls
 * internalSession() before sending, and each result passes through toFuture, which turns the
 * command's standard future into the java8.util future that the interface returns.
 */
package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link GatewayControl}. Requests for one gateway client go to the server as
 * gateway client requests, addressed to the client's session; the server forwards them and
 * returns the client's response.
 */
@Immutable
public final class GatewayControlImpl extends AbstractFeature implements GatewayControl {

    /**
     * Carries every request addressed to one gateway client; its response type is the generic
     * GatewayResponse, so callers cast it.
     */
    private final ServiceReference<GatewayClientRequest, GatewayResponse> theClientRequestService;
    private final ServiceReference<GatewayClientKey, Void> theRegisterClientService;
    private final ServiceReference<GatewayClientKey, Void> theRemoveClientService;
    /**
     * Takes no payload: getClients sends null as the request.
     */
    private final ServiceReference<Void, GatewayClientList> theGetClientsService;
    /**
     * Takes the sets of types and names that the detail list is narrowed by.
     */
    private final ServiceReference<GatewayClientDetailListRequest, GatewayClientDetailList> theClientDetailsService;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     */
    public GatewayControlImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        // The services are resolved only here and kept in final fields, so later calls reuse the
        // same references.
        final ServiceLocator services = internalSession.getServiceLocator();

        theClientRequestService = services.obtainService(CommonServices.GATEWAY_CLIENT_REQUEST);
        theRegisterClientService = services.obtainService(CommonServices.REGISTER_GATEWAY_CLIENT);
        theRemoveClientService = services.obtainService(CommonServices.REMOVE_GATEWAY_CLIENT);
        theGetClientsService = services.obtainService(CommonServices.GET_GATEWAY_CLIENTS);
        theClientDetailsService = services.obtainService(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST);
    }

    @Override
    public CompletableFuture<ClientConfiguration> getConfiguration(SessionId sessionId) {
        // The request is a shared constant because it carries no arguments. The cast runs inside
        // thenApply, so a reply of another type fails the returned future with a
        // ClassCastException instead of throwing to the caller.
        return send(sessionId, GetConfigurationRequest.GET_CONFIGURATION_REQUEST)
            .thenApply(response -> (ClientConfiguration) response);
    }

    @Override
    public CompletableFuture<ClientStatus> getStatus(SessionId sessionId) {
        return send(sessionId, GetStatusRequest.GET_STATUS_REQUEST).thenApply(response -> (ClientStatus) response);
    }

    @Override
    public CompletableFuture<ClientOperations> getOperations(SessionId sessionId) {
        return send(sessionId, GetOperationsRequest.GET_OPERATIONS_REQUEST)
            .thenApply(response -> (ClientOperations) response);
    }

    @Override
    public CompletableFuture<Gateway.OperationDetail> getOperationDetail(SessionId sessionId, String operationName) {
        // The operation name travels inside the request; the response is cast in the same way as
        // the other client-level methods.
        return send(sessionId, new GetOperationDetailRequest(operationName))
            .thenApply(response -> (Gateway.OperationDetail) response);
    }

    @Override
    public CompletableFuture<OperationResponse> invokeOperation(
        SessionId sessionId,
        String operationName,
        String input) {
        return send(sessionId, new InvokeOperationRequest(operationName, input))
            .thenApply(response -> (OperationResponse) response);
    }

    @Override
    public CompletableFuture<List<ClientKey>> getClients() {
        internalSession();
        // Only the keys of the server's client list are kept, in the list's order; a list of two
        // clients, for example, gives two keys.
        return toFuture(theGetClientsService.sendCommand(null)).thenApply(list -> list.getGatewayClients()
            .stream()
            .map(GatewayClient::getKey)
            .collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<List<ClientDetail>> getClientDetails(Set<String> types, Set<String> names) {
        internalSession();
        // The type and name sets go to the server as given. The details are copied into a new
        // ArrayList, so the caller gets its own list.
        return toFuture(theClientDetailsService.sendCommand(new GatewayClientDetailListRequest(types, names)))
            .thenApply(list -> new ArrayList<>(list.getGatewayClientDetails()));
    }

    @Override
    public CompletableFuture<ClientServiceTypes> getServiceTypes(SessionId sessionId) {
        return send(sessionId, GetServiceTypesRequest.GET_SERVICE_TYPES_REQUEST)
            .thenApply(response -> (ClientServiceTypes) response);
    }

    @Override
    public CompletableFuture<ClientServices> getServices(SessionId sessionId) {
        return send(sessionId, GetServicesRequest.GET_SERVICES_REQUEST)
            .thenApply(response -> (ClientServices) response);
    }

    @Override
    public CompletableFuture<ClientConfiguration> getServiceConfiguration(
        SessionId sessionId,
        Gateway.ServiceId serviceId) {
        // The service-scoped requests mirror the client-level ones but also carry the service id,
        // and their responses are cast to the same types.
        return send(sessionId, new GetServiceConfigurationRequest(serviceId))
            .thenApply(response -> (ClientConfiguration) response);
    }

    @Override
    public CompletableFuture<ClientStatus> getServiceStatus(SessionId sessionId, Gateway.ServiceId serviceId) {
        return send(sessionId, new GetServiceStatusRequest(serviceId)).thenApply(response -> (ClientStatus) response);
    }

    @Override
    public CompletableFuture<ClientOperations> getServiceOperations(SessionId sessionId, Gateway.ServiceId serviceId) {
        return send(sessionId, new GetServiceOperationsRequest(serviceId))
            .thenApply(response -> (ClientOperations) response);
    }

    @Override
    public CompletableFuture<Gateway.OperationDetail> getServiceOperationDetail(
        SessionId sessionId,
        Gateway.ServiceId serviceId,
        String operationName) {
        return send(sessionId, new GetServiceOperationDetailRequest(serviceId, operationName))
            .thenApply(response -> (Gateway.OperationDetail) response);
    }

    @Override
    public CompletableFuture<OperationResponse> invokeServiceOperation(
        SessionId sessionId,
        Gateway.ServiceId serviceId,
        String operationName,
        String input) {
        return send(sessionId, new InvokeServiceOperationRequest(serviceId, operationName, input))
            .thenApply(response -> (OperationResponse) response);
    }

    @Override
    public CompletableFuture<Gateway.ServiceDetail> addService(
        SessionId sessionId,
        String type,
        String name,
        String description,
        String configuration) {
        // Builds the service id from the type and name, wraps it with the description and
        // configuration, and returns only the service detail taken from the add response.
        return send(
            sessionId,
            new AddServiceRequest(
                new GatewayServiceDetail(new GatewayServiceId(type, name), description, configuration)))
            .thenApply(response -> ((AddServiceResponse) response).getServiceDetail());
    }

    @Override
    public CompletableFuture<Gateway.ServiceDetail> updateService(
        SessionId sessionId,
        Gateway.ServiceId serviceId,
        String description,
        String configuration) {
        // Unlike addService, this takes an existing service id; the detail returned comes from the
        // update response.
        return send(
            sessionId,
            new UpdateServiceRequest(new GatewayServiceDetail(serviceId, description, configuration)))
            .thenApply(response -> ((UpdateServiceResponse) response).getServiceDetail());
    }

    @Override
    public CompletableFuture<?> removeService(SessionId sessionId, Gateway.ServiceId serviceId) {
        // The response is returned uncast; the future reports only completion or failure.
        return send(sessionId, new RemoveServiceRequest(serviceId));
    }

    @Override
    public CompletableFuture<?> registerClient(String type, String id) {
        // Registering and removing go to the server's own services with a type-and-id key rather
        // than through send, so no session id is involved.
        internalSession();
        return toFuture(theRegisterClientService.sendCommand(new GatewayClientKey(type, id)));
    }

    @Override
    public CompletableFuture<?> removeClient(String type, String id) {
        internalSession();
        return toFuture(theRemoveClientService.sendCommand(new GatewayClientKey(type, id)));
    }

    /**
     * Send a request to the gateway client with the session id.
     */
    private CompletableFuture<GatewayResponse> send(SessionId sessionId, GatewayRequest request) {
        internalSession();
        // The id is given to requireNonNull with the message "sessionId is null" and then cast to
        // InternalSessionId. An id of any other SessionId class therefore throws
        // ClassCastException to the caller before any command is sent.
        return toFuture(theClientRequestService.sendCommand(
            new GatewayClientRequest((InternalSessionId) requireNonNull(sessionId, "sessionId is null"), request)));
    }

    /**
     * @return a future of this feature's type that completes as the command's future does
     */
    private static <T> CompletableFuture<T> toFuture(java.util.concurrent.CompletableFuture<T> command) {
        // The returned future is separate from the command's future, and nothing links them back,
        // so cancelling or completing the result does not affect the command.
        final CompletableFuture<T> result = new CompletableFuture<>();
        // The result completes the way the command does, with the same value or with the same
        // exception.
        command.whenComplete((response, ex) -> {
            if (ex != null) {
                // The exception is passed on as received, without unwrapping.
                result.completeExceptionally(ex);
            }
            else {
                result.complete(response);
            }
        });
        return result;
    }
}
