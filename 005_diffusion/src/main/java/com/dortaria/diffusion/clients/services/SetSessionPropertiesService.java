/*
 * Applies a control client's property overwrites and removals to one session and reports what
 * changed, wherever that session is hosted. The typed onRequest checks the MODIFY_SESSION
 * permission set and then looks the session up locally. A local session is updated directly, and
 * the map it returns is split into changed and added entries for the result. An unknown session is
 * passed to the clustering strategy so that a peer can produce the result. The untyped onRequest
 * checks its own permission set, then casts and forwards to the typed handler.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} to update client session properties.
 */
@Immutable
public final class SetSessionPropertiesService implements CommandService {

    /**
     * Logger.
     */
    private static final I18nLogger LOG =
            I18nLogger.getLogger(SetSessionPropertiesService.class);

    /**
     * {@link ClientSessions}.
     */
    private final ClientSessions clientSessions;

    /**
     * Remote strategy for setting session properties.
     */
    private final SetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param clientSessions the client sessions manager
     * @param remoteStrategy the remote strategy
     */
    public SetSessionPropertiesService(
        final ClientSessions clientSessions,
        final SetSessionPropertiesClusteringStrategy remoteStrategy) {

        // Used only for the local session lookup; a miss sends the whole request to
        // remoteStrategy.
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Handles a typed session properties request.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object controlClient,
        final SetSessionPropertiesRequest request,
        final ServiceCallback<SetSessionPropertiesResult> callback) {

        // The check comes before the lookup, so no properties are modified unless the check
        // returns.
        AccessControl.check(permissions);

        final SessionId sessionId = request.getSessionId();
        // Null means the session is not hosted on this server.
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        if (client != null) {
            // Overwrites and removals are applied in a single call, and the returned map is keyed
            // by property name.
            final Map<String, String> result =
                client.setSessionProperties(request.getOverwriteProperties(), request.getRemoveProperties());
            final Map<String, String> changed = new HashMap<>();
            final List<String> added = new ArrayList<>();
            // Splits the returned map by value, so each key lands in exactly one collection: for
            // example, a returned {a=null, b=x} gives added [a] and changed {b=x}.
            result.forEach((k, v) -> {
                if (v == null) {
                    added.add(k);
                } else {
                    changed.put(k, v);
                }
            });
            // Both collections are created fresh for each request before being wrapped in the
            // result.
            callback.respond(SetSessionPropertiesResult.createResult(changed, added));
        } else {
            // A peer's result is passed through unchanged, while any exceptional completion,
            // whatever its cause, is reported to the caller as NO_SUCH_SESSION.
            remoteStrategy.invokeOnPeer(request).whenComplete((r, e) -> {
                if (e == null) {
                    callback.respond(r);
                } else {
                    final I18nLogger.Translation notLocalTranslation =
                        I18nUtils.formatMessage(
                            "CLIENTS_SET_SESSION_PROPERTIES_SERVICE_UNKNOWN",
                            controlClient,
                            sessionId);
                    // The same translated message is logged and sent as the failure text, so the
                    // log entry and the client's error match.
                    LOG.info(notLocalTranslation);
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
        // Returns only the simple class name, with no session state.
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point that delegates to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object session, Object request, CommandService.ServiceCallback callback) {
        // Its own permission set is checked first, then the raw request is cast; a request of
        // another type throws ClassCastException here.
        AccessControl.check(permissionsForBridge);
        onRequest(session, (SetSessionPropertiesRequest) request, callback);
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
