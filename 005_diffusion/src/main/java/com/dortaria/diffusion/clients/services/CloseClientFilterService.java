/*
 * Closes every session matching a filter expression, on this server and on peers, and replies with
 * the total number closed. The permission check and filter parse come first, and a parse failure
 * returns the parser errors without contacting peers. The peer call starts before the local
 * sessions are closed, and the reply is sent only once the peer count is known.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Closes all Clients matching a filter query.
 *
 */
@Immutable
public final class CloseClientFilterService
    implements CommandService<String, CountOrParserErrors, Object> {

    // Global permissions the caller must hold
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private final SessionIndex sessionIndex;
    private final SessionFilterClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex session index
     * @param remoteStrategy clustered services
     */
    public CloseClientFilterService(
        final SessionIndex sessionIndex,
        final SessionFilterClusteringStrategy remoteStrategy) {

        this.sessionIndex = sessionIndex;
        this.remoteStrategy = remoteStrategy;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(
        final Object caller,
        final String filter,
        final ServiceCallback<CountOrParserErrors> callback) {

        // Run before anything else, so no session is closed for a caller lacking MODIFY_SESSION.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final Query<SessionProperties> query;
        try {
            // Only local sessions are selected here; remote ones are closed by the peer invocation
            // below.
            query = sessionIndex.parseQueryExcludingRemote(filter);
        }
        catch (ParserException pqe) {
            // Parser errors replace the count, and returning here means no session is closed
            // anywhere.
            callback.respond(
                new CountOrParserErrors(
                    pqe.getErrors()));
            return;
        }

        // Peers receive the raw filter string, not the parsed query, so each peer parses it for
        // itself.
        final CompletableFuture<Integer> remoteResult =
            remoteStrategy.invokeSessionFilterService(
                CommonServices.CLOSE_CLIENT_FILTER,
                filter);

        // distinct keeps any session from being closed or counted twice; count is the terminal
        // step that forces every close to run.
        final long localCount =
            sessionIndex
                .evaluateClientsToStream(query)
                .distinct() 
                .map(session ->
                    session.close(
                        ClientControl.CloseReason.CLOSED_BY_CONTROLLER,
                        null))
                .count();

        // Responds only after the peers finish, for example 2 remote plus 4 local gives 6;
        // toIntExact throws if the local count exceeds the int range.
        remoteResult.thenAccept(
            remoteCount ->
                callback.respond(
                    new CountOrParserErrors(
                        remoteCount + Math.toIntExact(localCount))));


    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
