/*
 * Changes the roles of every session that matches a filter expression, both on this server and on
 * cluster peers, then reports how many sessions matched. onRequest checks the MODIFY_SESSION
 * permission and parses the filter. It then starts the peer invocation, applies the role change to
 * each local match, and responds once the peer count arrives. A filter that fails to parse ends
 * the request at once with the parser errors, and no peer is asked.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

/**
 * Adds and removes the specified roles for each session matching the filter.
 *
 */
public final class ChangeAuthorisationRolesFilterService
    implements CommandService<
        ChangeAuthorisationRolesFilterRequest,
        CountOrParserErrors,
        Object> {

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Evaluates the parsed filter against this server's sessions; the strategy below forwards the
     * same request to peers.
     */
    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy clusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex session index
     * @param clusteringStrategy clustered services
     */
    public ChangeAuthorisationRolesFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy clusteringStrategy) {

        this.sessionIndex = sessionIndex;
        this.clusteringStrategy = clusteringStrategy;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object caller,
        final ChangeAuthorisationRolesFilterRequest request,
        final ServiceCallback<CountOrParserErrors> callback) {

        // Enforces at run time the permission the annotation declares, before any parsing or
        // session changes happen.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final Query<SessionProperties> query;
        try {
            // Parsed so that only local sessions are evaluated here, while peers handle their own
            // sessions through the clustering strategy.
            query = sessionIndex.parseQueryExcludingRemote(
                request.getFilter());
        }
        catch (ParserException pe) {
            // A malformed filter is answered with its parser errors instead of a count, and the
            // early return skips both the peer call and the local changes.
            callback.respond(
                new CountOrParserErrors(
                    pe.getErrors()));
            return;
        }

        // The peer invocation starts before the local stream runs, so peers work while local roles
        // are being changed; the future yields the peers' match count.
        final CompletableFuture<Integer> remoteResults =
            clusteringStrategy.invokeSessionFilterService(
                CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER,
                request);

        // distinct stops a session that appears more than once from being changed or counted
        // twice; count is the terminal step that drives the peek, which removes the given roles
        // and then adds the new ones.
        final long localMatches =
            sessionIndex
                .evaluateClientSessionsToStream(query)
                .distinct()
                .peek(
                    session ->
                        session.changeRoles(
                            request.getRolesToRemove(),
                            request.getRolesToAdd()))
                .count();

        // The reply waits for the peer count; for example, 3 local matches plus 5 remote give 8,
        // and toIntExact throws if the local count exceeds the int range.
        remoteResults.thenAccept(
            remoteCount ->
                callback.respond(
                    new CountOrParserErrors(
                        Math.toIntExact(localMatches)
                            + remoteCount)));
    }
}
