/*
 * Changes the roles of one session chosen by its id. If this server holds the session, the roles
 * change at once and the caller gets an empty success reply. Otherwise the request goes to a peer,
 * and its Boolean result decides between success and a NO_SUCH_SESSION failure.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} for changing an authenticated Client's roles.
 *
 */
@Immutable
public class ChangeAuthorisationRolesService
    implements CommandService<ChangeAuthorisationRolesRequest, Void, Object> {

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * The local session lookup is tried first, and remoteStrategy is used only when that lookup
     * finds nothing.
     */
    private final ClientSessions clientSessions;
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions Access to local Client Sessions
     * @param remoteStrategy Remote invocation strategy
     */
    public ChangeAuthorisationRolesService(
        ClientSessions clientSessions,
        SessionIdClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object controlClient,
        final ChangeAuthorisationRolesRequest request,
        final ServiceCallback<Void> callback) {

        // Checked before the lookup, so an unauthorised caller cannot learn whether the session
        // exists.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = request.getSessionId();
        // A null result means this server does not hold the session, which sends the request to a
        // peer.
        final InternalClient client =
            clientSessions.getInternalClient(sessionId);

        if (client != null) {
            // The roles to remove are passed before the roles to add, matching the order
            // changeRoles expects.
            client.changeRoles(
                request.getRolesToRemove(),
                request.getRolesToAdd());

            // The return keeps a locally handled request from also being sent to a peer.
            callback.respond(null);
            return;
        }

        remoteStrategy
            .invokeOnPeer(CommonServices.CHANGE_AUTHORISATION_ROLES, request)
            .thenAccept(
                result -> {
                    // True means a peer held the session and applied the change.
                    if (result) {
                        callback.respond(null);
                    }
                    else {
                        // The message names both the caller and the unknown session id so the
                        // failure text identifies the request.
                        final I18nLogger.Translation translation = I18nUtils
                            .formatMessage(
                                "CLIENTS_CHANGE_AUTHORISATION_ROLES_SERVICE_UNKNOWN",
                                controlClient,
                                sessionId);
                        // The session was not found locally or on any peer, so the reply is
                        // NO_SUCH_SESSION rather than a silent success.
                        callback.fail(
                            ErrorReason.NO_SUCH_SESSION,
                            translation.getText());
                    }
                });
    }

}
