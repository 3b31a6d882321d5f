package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service used to change conflation filter for queues for selected sessions.
 *
 */
@Immutable
public final class SetClientQueueConflationFilterService
    implements CommandService<SetClientQueueConflationFilterRequest, CountOrParserErrors, Object> {

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    private final SessionIndex sessionIndex;
    private final ClientSessions clientSessions;
    /**
     * Its Integer result is added to the local count before replying.
     */
    private final SessionFilterClusteringStrategy remoteStrategy;

    /**
     * Constructor.
     * @param sessionIndex the local session index
     * @param clientSessions the client sessions
     * @param remoteStrategy Strategy for contacting peers for remote queues enabled via filters
     */
    public SetClientQueueConflationFilterService(
        SessionIndex sessionIndex,
        ClientSessions clientSessions,
        SessionFilterClusteringStrategy remoteStrategy) {

        this.sessionIndex = sessionIndex;
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    /**
     * Replies with the number of sessions whose conflation was set, local plus peers. For example,
     * 3 local and 5 remote gives 8. Math.toIntExact throws ArithmeticException if the local count
     * exceeds the int range.
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    @Override
    public void onRequest(
        Object caller,
        SetClientQueueConflationFilterRequest command,
        ServiceCallback<CountOrParserErrors> callback) {

        // The check precedes parsing, peer calls and any change to a queue.
        AccessControl.check(REQUIRED_PERMISSIONS);

        final Query<SessionProperties> query;
        try {
            // The local pass uses the query form that excludes remote sessions, and remoteStrategy
            // covers those.
            query = sessionIndex.parseQueryExcludingRemote(command.getFilter());
        }
        catch (ParserException e) {
            // Parse errors go back in the normal reply, and no peer is contacted and no queue is
            // changed.
            callback.respond(new CountOrParserErrors(e.getErrors()));
            return;
        }

        // Trigger remote invocation before querying the index and blocking
        final CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
            CommonServices.SET_CLIENT_CONFLATION_FILTER, command);

        // Iterate the matching sessions and set the conflation status for their queues
        final long localCount = sessionIndex.evaluateClientSessionsToStream(query)
            .distinct()
            .map(SessionDescription::getSessionId)
            .map(clientSessions::getInternalClient)
            .filter(Objects::nonNull)
            .peek(client -> client.setConflation(command.getConflate()))
            .count();
        // When the remote call is done, respond with the combined count
        remoteResult.thenAccept(
            remoteCount -> callback.respond(
                new CountOrParserErrors(
                    remoteCount + Math.toIntExact(localCount))));
    }
}
