/*
 * Returns chosen session properties of a session named by id to a caller with VIEW_SESSION. If
 * this server holds the session, it reads the requested properties and replies at once. Otherwise
 * it logs the miss and passes the request to a peer, replying with whatever result the peer
 * returns. There is no not-found failure path here.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.GetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command service to get the requested session properties of a client.
 *
 */
@Immutable
public final class GetSessionPropertiesService
    implements CommandService<GetSessionPropertiesRequest, GetSessionPropertiesResult, Object> {

    /**
     * Plain SLF4J logger used for trace and debug messages, not translated message keys.
     */
    private static final Logger LOG = LoggerFactory.getLogger(
        GetSessionPropertiesService.class);

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    private final ClientSessions clientSessions;
    private final GetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions Access to local Client Sessions
     * @param remoteStrategy Remote invocation strategy
     */
    public GetSessionPropertiesService(
        ClientSessions clientSessions,
        GetSessionPropertiesClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    public void onRequest(
        final Object controlClient,
        final GetSessionPropertiesRequest request,
        final ServiceCallback<GetSessionPropertiesResult> callback) {

        AccessControl.check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = request.getSessionId();
        // Null means the session is not local and must be looked up on a peer.
        final Client client = clientSessions.getClient(sessionId);

        if (client != null) {
            // Trace output records which caller read which local session.
            LOG.trace(
                "{} - {}",
                controlClient,
                sessionId);
            // Only the property names listed in the request are read, not the full property set.
            callback.respond(
                GetSessionPropertiesResult.createResult(
                    client
                        .getSessionProperties()
                        .getProperties(request.getRequiredProperties())));
        }
        else {
            // Debug output marks that the request is leaving this server.
            LOG.debug(
                "{} - {} : No Session, attempting invocation on peer",
                controlClient,
                sessionId);
            // The peer's result goes back to the caller unchanged, with no separate not-found
            // branch.
            remoteStrategy
                .invokeOnPeer(request)
                .thenAccept(callback::respond);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
