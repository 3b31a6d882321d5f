package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} to update client session properties matching
 * specific criteria.
 */
@Immutable
public final class SetSessionPropertiesFilterService implements CommandService {
    /**
     * The session index on which client sessions can be queried.
     */
    private final SessionIndex sessionIndex;

    /**
     * Strategy for clustering aware local CQ filters.
     */
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex the session index
     * @param clusteringStrategy Strategy for clustering aware local CQ filters
     */
    public SetSessionPropertiesFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy clusteringStrategy) {

        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    /**
     * Handles a typed filter request.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object session,
        final SetSessionPropertiesFilterRequest request,
        final ServiceCallback<CountOrParserErrors> callback) {
        // Checked before parsing, so a caller without MODIFY_SESSION does not learn whether the
        // filter is valid.
        AccessControl.check(permissions);
        // Assigned only inside the try, so the catch branch has to return rather than fall through
        // with no query.
        final Query<SessionProperties> query;
        try {
            // The parsed query is evaluated only against this server's index. Peers receive the
            // original request and parse it themselves.
            query = sessionIndex.parseQueryExcludingRemote(request.getFilter());
        } catch (ParserException e) {
            // The query is not correct
            callback.respond(new CountOrParserErrors(e.getErrors()));
            // A filter that does not parse is answered with its errors instead of a count. Nothing
            // is changed locally and nothing is sent to peers.
            return;
        }

        // Kick off the query on the remote peers
        CompletableFuture<Integer> remoteResult = clusteringStrategy.invokeSessionFilterService(
            CommonServices.SET_SESSION_PROPERTIES_FILTER,
            request);

        // Update the matching local sessions and count them
        long localMatches = sessionIndex
            .evaluateClientSessionsToStream(query)
            .distinct()
            .peek(client ->
                client.setSessionProperties(
                    query,
                    request.getOverwriteProperties(),
                    request.getRemoveProperties()))
            .count();

        // Incorporate the remote matches.
        remoteResult.thenAccept(remoteCount -> callback.respond(
            new CountOrParserErrors(Math.toIntExact(localMatches) + remoteCount)));
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Untyped entry point that delegates to the typed handler.
     */
    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object session, Object request, CommandService.ServiceCallback callback) {
        // The permission is checked here and again in the typed handler, so calling either
        // overload directly still enforces MODIFY_SESSION.
        AccessControl.check(permissionsForBridge);
        // A request of any other type fails this cast with ClassCastException before the typed
        // handler runs.
        onRequest(session, (SetSessionPropertiesFilterRequest) request, callback);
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
