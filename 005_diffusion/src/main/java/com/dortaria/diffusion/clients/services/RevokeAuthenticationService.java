/*
 * Closes a session, picked by its id, with the REVOKED reason on behalf of a controlling caller.
 * The caller must hold AUTHENTICATE and MODIFY_SESSION. If the session is found locally it is
 * closed and the reply is sent at once. Otherwise the request goes to a peer through the
 * clustering strategy, and the reply waits for that peer's answer. A request the peer does not
 * accept is logged and failed with NO_SUCH_SESSION. The caller object is used only in log
 * messages.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.security.RevokeAuthenticationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * The server side of the revoke authentication service.
 *
 */
@Immutable
public final class RevokeAuthenticationService
    implements CommandService<RevokeAuthenticationRequest, Void, Object> {

    private static final I18nLogger LOG = I18nLogger.getLogger(RevokeAuthenticationService.class);

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.MODIFY_SESSION);

    /**
     * Local session lookup. A null result sends the request down the cluster path instead.
     */
    private final ClientSessions theClientSessions;

    /**
     * Forwards requests for sessions not held locally to a peer. Its future yields whether the
     * peer accepted the request.
     */
    private final SessionIdClusteringStrategy theRemoteStrategy;

    /**
     * @param clientSessions the client sessions
     * @param remoteStrategy the strategy for invoking this service across the
     *  cluster.
     */
    public RevokeAuthenticationService(
            ClientSessions clientSessions,
            SessionIdClusteringStrategy remoteStrategy) {

        super();

        theClientSessions = clientSessions;
        theRemoteStrategy = remoteStrategy;
    }

    @GlobalPermissions({GlobalPermission.MODIFY_SESSION, GlobalPermission.AUTHENTICATE})
    @Override
    public void onRequest(
            Object controlClient,
            RevokeAuthenticationRequest request,
            ServiceCallback<Void> callback) {

        // This repeats in code the same two permissions the annotation declares, and it runs
        // before any lookup or close.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = request.getSessionId();

        final Client client = theClientSessions.getClient(sessionId);
        if (client != null) {
            LOG.info("CLIENTS_REVOKE_CLIENT_SERVICE", controlClient, sessionId);
            // The local path closes the session and responds straight after, with no peer
            // involved.
            client.close(ClientControl.CloseReason.REVOKED, null);
            callback.respond(null);
        } else {
            // The session may live on another server. The callback is only completed inside
            // thenAccept, once the peer's answer arrives, so the requester waits on the peer.
            theRemoteStrategy.<RevokeAuthenticationRequest>invokeOnPeer(
                CommonServices.REVOKE_AUTHENTICATION,
                request)
                .thenAccept(
                    accepted -> {
                        if (accepted) {
                            callback.respond(null);
                        } else {
                            // The message is formatted once so that the same text is both logged
                            // and returned as the failure detail.
                            final I18nLogger.Translation translation = I18nUtils.formatMessage(
                                "CLIENTS_REVOKE_CLIENT_UNKNOWN", controlClient, sessionId);
                            LOG.info(translation);
                            callback.fail(ErrorReason.NO_SUCH_SESSION, translation.getText());
                        }
                    }
                );
        }
    }

    @Override
    public String toString() {
        // Reports only the simple class name, since the fields are not shown.
        return getClass().getSimpleName();
    }
}
