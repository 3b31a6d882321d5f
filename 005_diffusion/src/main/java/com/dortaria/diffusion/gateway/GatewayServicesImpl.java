package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetail;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayConnectedClientDetails;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import com.dortaria.diffusion.gateway.Gateway.GatewayRegistrationException.ErrorCode;
import com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * The gateway services of this server: the gateway clients known here by key with the schema and
 * configuration last registered or saved for them, and the requests forwarded to the gateway
 * sessions connected to this server. The client sessions that validated or registered for a key
 * are kept by the {@link GatewayClientSessions}, which is guarded by this object's lock.
 */
@ThreadSafe
public final class GatewayServicesImpl implements GatewayServices {

    private final GatewayClientSessions theGatewayClientSessions;
    private final ClientSessions theClientSessions;
    private final Map<GatewayClientKey, GatewayClient> theClients = new LinkedHashMap<>();
    private final BiConsumer<InternalClient, ClientControl.CloseReason> theCloseListener =
        (client, reason) -> clientClosed(client);

    /**
     * Constructor.
     *
     * @param gatewayClientSessions the sessions validated or registered for each gateway client key
     * @param clientSessions the client sessions of this server
     */
    public GatewayServicesImpl(GatewayClientSessions gatewayClientSessions, ClientSessions clientSessions) {
        theGatewayClientSessions = gatewayClientSessions;
        theClientSessions = clientSessions;
    }

    @Override
    public void start() {
        theClientSessions.addCloseListener(theCloseListener);
    }

    @Override
    public void stop() {
        theClientSessions.removeCloseListener(theCloseListener);
    }

    @Override
    public synchronized List<GatewayClientKey> getClients() {
        return new ArrayList<>(theClients.keySet());
    }

    /**
     * {@inheritDoc}
     * <p>
     * A key that a session has registered already is refused with
     * {@link ErrorCode#DUPLICATE_CLIENT_REGISTRATION}. Otherwise the response carries the
     * configuration saved for the key, or, if none was saved, the one the client supplied.
     */
    @Override
    public synchronized CompletableFuture<GatewayRegistrationResponse> registerClient(
        SessionDescription session,
        GatewayClient client) {

        final GatewayClientKey key = client.getKey();
        if (theGatewayClientSessions.hasRegisteredClient(key)) {
            return CompletableFuture.completedFuture(
                new GatewayRegistrationResponse(ErrorCode.DUPLICATE_CLIENT_REGISTRATION));
        }
        theGatewayClientSessions.registerClient(key, session.getSessionId());

        final GatewayClient known = theClients.get(key);
        if (known != null && known.isConfigured()) {
            return CompletableFuture.completedFuture(new GatewayRegistrationResponse(known));
        }
        theClients.put(key, client);
        return CompletableFuture.completedFuture(new GatewayRegistrationResponse(client));
    }

    @Override
    public synchronized CompletableFuture<Void> createClientIfNotKnown(
        SessionDescription session,
        GatewayClientKey clientKey) {
        theClients.putIfAbsent(clientKey, new GatewayClient(clientKey, "", ""));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized CompletableFuture<Void> saveClientConfiguration(
        SessionDescription session,
        GatewayClient clientRegistration) {
        theClients.put(clientRegistration.getKey(), clientRegistration);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized CompletableFuture<Void> removeClient(SessionDescription session, GatewayClientKey clientKey) {
        theClients.remove(clientKey);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * @return the known clients, for replication
     */
    synchronized List<GatewayClient> getClientObjects() {
        return new ArrayList<>(theClients.values());
    }

    /**
     * Add or replace a client restored from the cluster.
     */
    synchronized void replaceLocal(GatewayClient client) {
        theClients.put(client.getKey(), client);
    }

    /**
     * Remove the client whose string key is the given name.
     */
    synchronized void removeLocal(String name) {
        theClients.keySet().removeIf(key -> key.toStringKey().equals(name));
    }

    /**
     * {@inheritDoc}
     * <p>
     * Only gateway sessions connected to this server are reached; a request for another session
     * fails with {@link ErrorReason#NO_SUCH_SESSION}.
     */
    @Override
    public void sendToGatewayClient(
        GatewayClientRequest request,
        CommandService.ServiceCallback<GatewayResponse> callback) {

        final InternalClient client = theClientSessions.getInternalClient(request.getSessionId());
        if (client == null) {
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Gateway client " + request.getSessionId() + " is not known");
        }
        else {
            sendToLocalGatewayClient(request, callback, client);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The request goes to the session as a gateway request and the callback gets its answer, or
     * the reason it failed.
     */
    @Override
    public void sendToLocalGatewayClient(
        GatewayClientRequest request,
        CommandService.ServiceCallback<GatewayResponse> callback,
        InternalClient sessionId) {

        callback.bind(
            sessionId
                .getServiceWiring()
                .getServiceLocator()
                .obtainService(CommonServices.GATEWAY_REQUEST)
                .sendCommand(request.getRequest()));
    }

    @Override
    public synchronized CompletableFuture<GatewayValidationResponse> validateClient(
        SessionDescription session,
        GatewayClientKey clientKey,
        ConfigurationMode configurationMode,
        byte[] configurationHash) {
        return CompletableFuture.completedFuture(
            theGatewayClientSessions.validateClient(
                session.getSessionId(), clientKey, configurationMode, configurationHash));
    }

    /**
     * {@inheritDoc}
     * <p>
     * Lists the known clients that have sessions, limited to the types and ids of the request
     * where it names any.
     */
    @Override
    public synchronized CompletableFuture<GatewayClientDetailList> getClientDetailList(
        SessionDescription session,
        GatewayClientDetailListRequest request) {

        final List<GatewayClientDetail> details = new ArrayList<>();
        for (GatewayClientKey key : theClients.keySet()) {
            final GatewayClientDetails clientDetails = theGatewayClientSessions.getClientDetails(key);
            if (clientDetails == null ||
                !matches(request.getTypes(), key.getType()) ||
                !matches(request.getIds(), key.getId())) {
                continue;
            }
            final SessionId active = clientDetails.getActiveSessionId();
            details.add(new GatewayClientDetail(
                key,
                new GatewayConnectedClientDetails(
                    active == null ? null : active.toString(),
                    clientDetails.getPassiveSessionIds().stream().map(Object::toString).collect(Collectors.toSet()),
                    clientDetails.getConfigurationMode())));
        }
        return CompletableFuture.completedFuture(new GatewayClientDetailList(details));
    }

    private static boolean matches(Set<String> values, String value) {
        return values == null || values.isEmpty() || values.contains(value);
    }

    /**
     * A gateway session has closed: its key is free to register again.
     */
    private synchronized void clientClosed(InternalClient client) {
        if (client.getSessionProperties().getProperty("$GatewayType") != null) {
            theGatewayClientSessions.clientClosed(client);
        }
    }
}
