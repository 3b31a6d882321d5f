/*
 * Applies a control client's request to switch queue conflation on or off for one session,
 * wherever that session is hosted. The typed onRequest checks the MODIFY_SESSION permission set
 * and then looks the session up in the local ClientSessions. If the session is found, it changes
 * conflation directly; otherwise it hands the same request to the clustering strategy and answers
 * the callback when a peer reports back. The untyped onRequest is the CommandService entry point:
 * it makes its own permission check, then casts and forwards to the typed handler. Both
 * collaborators are set once in the constructor and are never reassigned.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SessionIdClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} to handle client queue
 * conflation control requests.
 */
@Immutable
public final class SetClientQueueConflationService implements CommandService {

    /**
     * Logger.
     */
    private static final I18nLogger LOG =
            I18nLogger.getLogger(SetClientQueueConflationService.class);

    /**
     * {@link ClientSessions}.
     */
    private final ClientSessions clientSessions;

    /**
     * The strategy for invoking the operation on remote peers.
     */
    private final SessionIdClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions the client sessions manager
     * @param remoteStrategy the remote strategy
     */
    public SetClientQueueConflationService(
        ClientSessions clientSessions,
        SessionIdClusteringStrategy remoteStrategy) {

        // Used only to find a session hosted on this server; a null lookup result sends the
        // request to remoteStrategy instead.
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Handles a typed conflation request.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        Object controlClient,
        SetClientQueueConflationRequest command,
        ServiceCallback<Void> callback
    ) {
        // The check comes before the session lookup, so no conflation state is touched unless the
        // check returns.
        AccessControl.check(permissions);
        final SessionId sessionId = command.getSessionId();
        // A null result means the session is not hosted on this server, though it may still exist
        // on a cluster peer.
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        final boolean conflates = command.getConflate();
        if (client != null) {
            // This is logged before the change is applied, with the caller, the session id and the
            // requested flag.
            LOG.info("CLIENTS_SET_CLIENT_CONFLATION_SERVICE", controlClient, sessionId, conflates);
            client.setConflation(conflates);
            // Responds with no value; on the local path the callback is answered within this call.
            callback.respond(null);
        } else {
            // The whole original command is forwarded under SET_CLIENT_CONFLATION, and the boolean
            // that the returned future yields decides the reply.
            remoteStrategy.invokeOnPeer(CommonServices.SET_CLIENT_CONFLATION, command)
                .thenAccept(r -> {
                    // A true result means a peer accepted the request, so the caller gets the same
                    // empty success as on the local path.
                    if (r) {
                        callback.respond(null);
                    } else {
                        // A false result means no peer accepted the request, so one translated
                        // message is built and used both for the log entry and for the failure
                        // text.
                        final I18nLogger.Translation notLocalTranslation =
                            I18nUtils.formatMessage("CLIENTS_SET_CLIENT_CONFLATION_SERVICE_UNKNOWN",
                                controlClient, sessionId, conflates);
                        LOG.info(notLocalTranslation);
                        // NO_SUCH_SESSION is reported only here, after neither this server nor a
                        // peer accepted the session id.
                        callback.fail(ErrorReason.NO_SUCH_SESSION, notLocalTranslation.getText());
                    }
                });
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Returns just the simple class name, for example SetClientQueueConflationService, with no
        // per-request state.
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point that delegates to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object session, Object request, CommandService.ServiceCallback callback) {
        // Its own permission set is checked before the cast; a request of any other type throws
        // ClassCastException at the cast below.
        AccessControl.check(permissionsForBridge);
        onRequest(session, (SetClientQueueConflationRequest) request, callback);
    }

    /**
     * Permissions checked by the typed handler.
     */
    private static final ImmutableEnumSet permissions =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Permissions checked by the untyped entry point.
     */
    private static final ImmutableEnumSet permissionsForBridge =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Marks the class as already processed by the permission annotations transformer.
     */
    @SuppressWarnings("unused")
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;
}
