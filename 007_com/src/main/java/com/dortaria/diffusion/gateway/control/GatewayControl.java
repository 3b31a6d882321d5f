/*
 * Declares a session feature for administering gateway clients, where every call is asynchronous
 * and returns a CompletableFuture that completes with the result. The calls taking a SessionId
 * query or operate on one connected gateway client. The ServiceId variants do the same for one
 * service of that client. addService, updateService and removeService change a client's services,
 * while registerClient and removeClient work on a client identified by type and id rather than by
 * session.
 */
package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;

public interface GatewayControl extends Feature {

    /**
     * A client is identified by the pair of its type and id, the same two values registerClient
     * and removeClient take.
     */
    interface ClientKey {
        String getType();

        String getId();
    }

    /**
     * One active session id plus a set of passive session ids, reported together with the client's
     * configuration mode.
     */
    interface ConnectedClientDetails {
        String getActiveSessionId();
        Set<String> getPassiveSessionIds();
        Gateway.ConfigurationMode getConfigurationMode();
    }

    interface ClientDetail {
        ClientKey getKey();
        ConnectedClientDetails getConnectedClientDetails();
    }

    interface ClientConfiguration {
        String getSchema();
        String getConfiguration();
    }

    interface ClientStatus {
        List<Gateway.StatusItem> getStatusItems();
    }

    interface ClientOperations {
        List<Gateway.Operation> getOperations();
    }

    interface OperationResponse {
        String getOutput();
    }

    interface ClientServiceTypes {
        List<Gateway.ServiceType> getServiceTypes();
    }

    interface ClientServices {
        List<Gateway.ServiceDetail> getServices();
    }

    CompletableFuture<ClientConfiguration> getConfiguration(SessionId sessionId);
    CompletableFuture<ClientStatus> getStatus(SessionId sessionId);
    CompletableFuture<ClientOperations> getOperations(SessionId sessionId);
    /**
     * Looks up one named operation of the client; invokeOperation runs such an operation with a
     * string input and completes with its string output.
     */
    CompletableFuture<Gateway.OperationDetail> getOperationDetail(SessionId sessionId, String operationName);
    CompletableFuture<OperationResponse> invokeOperation(SessionId sessionId, String operationName, String input);

    CompletableFuture<List<ClientKey>> getClients();
    /**
     * Takes sets of client types and names to choose which clients' details come back.
     */
    CompletableFuture<List<ClientDetail>> getClientDetails(Set<String> types, Set<String> names);
    CompletableFuture<ClientServiceTypes> getServiceTypes(SessionId sessionId);
    CompletableFuture<ClientServices> getServices(SessionId sessionId);

    CompletableFuture<ClientConfiguration> getServiceConfiguration(SessionId sessionId, Gateway.ServiceId serviceId);
    CompletableFuture<ClientStatus> getServiceStatus(SessionId sessionId, Gateway.ServiceId serviceId);
    CompletableFuture<ClientOperations> getServiceOperations(SessionId sessionId, Gateway.ServiceId serviceId);
    CompletableFuture<Gateway.OperationDetail> getServiceOperationDetail(SessionId sessionId, Gateway.ServiceId serviceId, String operationName);
    CompletableFuture<OperationResponse> invokeServiceOperation(SessionId sessionId, Gateway.ServiceId serviceId, String operationName, String input);

    /**
     * A new service is named by type and name and starts with the given description and
     * configuration; the future completes with the resulting detail.
     */
    CompletableFuture<Gateway.ServiceDetail> addService(SessionId sessionId, String type, String name, String description, String configuration);
    CompletableFuture<Gateway.ServiceDetail> updateService(SessionId sessionId, Gateway.ServiceId serviceId, String description, String configuration);
    /**
     * The result carries no meaningful value; only completion or failure tells the outcome, as
     * with the two client calls below.
     */
    CompletableFuture<?> removeService(SessionId sessionId, Gateway.ServiceId serviceId);

    CompletableFuture<?> registerClient(String type, String id);
    CompletableFuture<?> removeClient(String type, String id);

}
