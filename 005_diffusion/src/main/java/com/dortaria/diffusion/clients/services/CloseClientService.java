/*
 * Closes a single session chosen by its id, logging who asked. A session held on this server is
 * closed at once with reason CLOSED_BY_CONTROLLER, and the reply is sent straight away. Otherwise
 * the request goes to a peer, and a false peer result is logged and reported as NO_SUCH_SESSION.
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
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} for closing another Client.
 *
 */
@Immutable
public final class CloseClientService
    implements CommandService<CloseClientRequest, Void, Object> {

    /**
     * Uses message keys rather than literal text, so each entry is translated at log time.
     */
    private static final I18nLogger LOG =
        I18nLogger.getLogger(CloseClientService.class);

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Checked before any peer is asked; remoteStrategy is used only when the local lookup returns
     * null.
     */
    private final ClientSessions clientSessions;
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions Access to local Client Sessions
     * @param remoteStrategy Remote invocation strategy
     */
    public CloseClientService(
        ClientSessions clientSessions,
        SessionIdClusteringStrategy remoteStrategy) {

        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object controlClient,
        final CloseClientRequest command,
        final ServiceCallback<Void> callback) {

        // Enforced before the session lookup, so the request fails before any session is touched.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final SessionId sessionId = command.getSessionId();
        // Null means this server does not hold the session.
        final Client client = clientSessions.getClient(sessionId);

        if (client != null) {
            // Logged before the close so the record names the caller and the session even if
            // closing fails.
            LOG.info(
                "CLIENTS_CLOSE_CLIENT_SERVICE",
                controlClient,
                sessionId);
            // Closed with the controller reason and a null second argument.
            client.close(
                ClientControl.CloseReason.CLOSED_BY_CONTROLLER,
                null);
            // The reply does not wait for the close to finish.
            callback.respond(null);
        }
        else {
            // The future yields true when a peer found and closed the session.
            remoteStrategy
                .invokeOnPeer(CommonServices.CLOSE_CLIENT, command)
                .thenAccept(
                    r -> {
                        if (r) {
                            callback.respond(null);
                        }
                        else {
                            // The same translation feeds both the log entry and the failure text,
                            // so the two always agree.
                            final I18nLogger.Translation translation =
                                I18nUtils.formatMessage(
                                    "CLIENTS_CLOSE_CLIENT_SERVICE_UNKNOWN",
                                    controlClient,
                                    sessionId);
                            LOG.info(translation);
                            // Reports NO_SUCH_SESSION when neither this server nor any peer holds
                            // the session.
                            callback.fail(
                                ErrorReason.NO_SUCH_SESSION,
                                translation.getText());
                        }
                    });
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
