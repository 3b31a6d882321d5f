/*
 * Handles gateway client requests sent by peer cluster servers. It looks up the addressed session
 * among this server's client sessions and hands the request, callback and client to the gateway
 * services for delivery. If the session is not held here, it fails the callback instead. The
 * session manager and gateway services are fixed at construction, and the request path only reads
 * them.
 */
package com.dortaria.diffusion.gateway.clustering;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.GatewayServices;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} to service {@link GatewayClientRequest} messages
 * (sent by peer clusters as targetted requests to Diffusion clients connected
 * to this server).
 *
 */
@Immutable
public final class PeerGatewayClientRequestService implements
    CommandService<GatewayClientRequest, GatewayResponse, Object> {

    private final ClientSessions theClientSessions;
    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param clientSessions - client session manager
     * @param gatewayServices - the gateway services
     */
    public PeerGatewayClientRequestService(
        ClientSessions clientSessions,
        GatewayServices gatewayServices) {

        this.theClientSessions = clientSessions;
        this.theGatewayServices = gatewayServices;
    }

    @Override
    public void onRequest(
        Object senderId,
        GatewayClientRequest request,
        ServiceCallback<GatewayResponse> callback) {

        final SessionId sessionId = request.getSessionId();
        // A null result means this server's session manager has no client for the id. In that case
        // the callback is failed, so the request is not left unanswered on this branch.
        final InternalClient client = theClientSessions.getInternalClient(sessionId);
        if (client != null) {
            theGatewayServices.sendToLocalGatewayClient(request, callback, client);
        }
        else {
            // The failure uses NO_SUCH_SESSION, and its message includes the session id so the
            // peer can see which session was missing.
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Gateway client " + sessionId + " is not known");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
