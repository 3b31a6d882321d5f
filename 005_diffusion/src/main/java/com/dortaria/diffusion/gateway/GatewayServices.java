package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;
import org.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Services that provide access to the various gateway resources.
 * The gateway services have no restrictions on whether a client is registered or not.
 *
 */
public interface GatewayServices extends Startable {

    /**
     * The name of the session metric collector used to gather data on client sessions.
     */
    String METRIC_COLLECTOR_NAME = "$GatewaySessionMetricCollector";

    /**
     * Gets a list of the keys of all the known clients (local or CCS depending on configuration).
     *
     * @return the client key list.
     */
    List<GatewayClientKey> getClients();

    /**
     * Registers a client against the id.
     *
     * @param session the session making the registration request.
     * @param client the Gateway client registration details (authorisation and configuration).
     *
     * @return a future to return the registration response
     */
    CompletableFuture<GatewayRegistrationResponse> registerClient(SessionDescription session,
        GatewayClient client);

    /**
     * Creates the client if not already registered.
     * This is mainly for new gateways saving an initial configuration prior to registering.
     *
     * @param session the session making the register request.
     * @param clientKey the client key to be registered if not already known.
     * @return a future.
     */
    CompletableFuture<Void> createClientIfNotKnown(SessionDescription session, GatewayClientKey clientKey);

    /**
     * Saves configuration parameters for a client.
     *
     * @param session the session making the configuration request.
     * @param clientRegistration the client configuration details.
     *
     * @return a future.
     */
    CompletableFuture<Void> saveClientConfiguration(SessionDescription session,
        GatewayClient clientRegistration);

    /**
     * Removes a client registration.
     *
     * @param session the session requesting the removal.
     * @param clientKey the client key of the registration to remove.
     * @return a future.
     */
    CompletableFuture<Void> removeClient(SessionDescription session, GatewayClientKey clientKey);

    /**
     * Sends request to a registered Gateway client. This can be a Control Gateway in which case it will
     * provide connection details by a new Gateway, or a Gateway connecting to a Control Gateway requesting
     * connection details for a managed Gateway.
     *
     * @param request the request to send.
     * @param callback the callback for the request.
     */
    void sendToGatewayClient(
        GatewayClientRequest request,
        CommandService.ServiceCallback<GatewayResponse> callback);

    /**
     * Sends a request to the local client (if registered), instead of going through the message channel.
     * This a special case for servicing, internal requests, when there is no reply required, and for Control Gateway
     * servicing.
     * Note: The first registered client (probably active) is the one that makes the request.
     * In the case of servicing, there should only be one registered client anyway.
     *
     * @param request the request to send.
     * @param callback the request callback.
     * @param sessionId the originating client for the request.
     */
    void sendToLocalGatewayClient(
        GatewayClientRequest request,
        CommandService.ServiceCallback<GatewayResponse> callback,
        InternalClient sessionId);

    /**
     * Validates the client details so that either the active session or a passive one can re register.
     * This allows for cluster nodes (this server or another) to all be considered passive sessions for the
     * same configuration and change state from active to passive on a failover.
     * If the configuration use is passive, or passive is the active client details session and for some reason
     * was disconnected, then it will be a no-op by for this validation attempt.
     * If however the session is different to the current active session and the configuration is not the same
     * as the current active session, then both the passive and active are dropped and the only way to resurrect
     * without a config change is for the passive server to be the original active server and reinitialise, otherwise
     * there  will be an alert to warn support services.
     *
     * @param session the session details for the connection.
     * @param clientKey the unique key identifying this client
     * @param configurationMode the configuration mode of the client with respect to it the rootRx (EMBEDDED, MIXED,
     * LOCAL).
     * @param configurationHash the root rx json file contents.
     * @return a future to return the validation details.
     */
     CompletableFuture<GatewayValidationResponse> validateClient(
        SessionDescription session,
        GatewayClientKey clientKey,
        ConfigurationMode configurationMode,
        byte[] configurationHash);

    /**
     * Get the client details for all registered clients.
     *
     * @param session the session incurring the request.
     * @param request the request for the list.
     * @return a future to return the details.
     */
    CompletableFuture<GatewayClientDetailList> getClientDetailList(SessionDescription session,
            GatewayClientDetailListRequest request);
}
