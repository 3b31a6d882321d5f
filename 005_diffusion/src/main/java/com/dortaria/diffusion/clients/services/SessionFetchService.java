package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFetchClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Fetch session details. This uses the index of sessions to evaluate the filter
 * expression from the query and retrieves matching sessions.
 *
 */
@Immutable
public final class SessionFetchService implements CommandService<SessionFetchQuery, SessionFetchQueryResult, Object> {

    /**
     * Sorter to use to sort sessions by start time.
     */
    private static final Comparator<Client> SESSION_COMPARATOR = Comparator
        .comparing(client -> client.getSessionProperties().getProperty("$StartTime"));

    /**
     * Permissions the caller must hold for each request.
     */
    private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

    private final SessionIndex theSessionIndex;
    private final SessionFetchClusteringStrategy theClusteringStrategy;

    /**
     * Constructor.
     *
     * @param sessionIndex the local session index
     * @param clusteringStrategy the strategy for invoking this service across the
     *  cluster.
     */
    public SessionFetchService(
            SessionIndex sessionIndex,
            SessionFetchClusteringStrategy clusteringStrategy) {

        theSessionIndex = sessionIndex;
        theClusteringStrategy = clusteringStrategy;
    }

    /**
     * The reply merges the local matches, de-duplicated and sorted by start time, with the peers'
     * results. It is sent only when the peer future completes.
     */
    @GlobalPermissions(GlobalPermission.VIEW_SESSION)
    @Override
    public void onRequest(
            Object session,
            SessionFetchQuery request,
            ServiceCallback<SessionFetchQueryResult> callback) {

        AccessControl.check(REQUIRED_PERMISSIONS);

        final String filter = request.getFilter();
        final Query<SessionProperties> query;
        try {
            // A filter that fails to parse is not a failure. The parser errors go back inside a
            // normal result, and no peer is contacted.
            query = theSessionIndex.parseQuery(filter);
        }
        catch (final ParserException e) {
            callback.respond(new SessionFetchQueryResult(e.getErrors()));
            return;
        }

        // Prepare for a cluster-wide merge
        final SessionFetchQueryResult.Merger merger = new SessionFetchQueryResult.Merger(request);
        // Peers are asked before the local index is evaluated, so their work can proceed while the
        // local search runs. The merger is shared with the final step.
        final CompletableFuture<SessionFetchQueryResult> clusterFuture =
            theClusteringStrategy.invokeOnPeers(request, merger);

        // Get requested properties
        final Set<String> requestedProperties = request.getRequestedProperties();

        // Find all matching sessions locally, sort by start time and extract session info
        final List<SessionFetchQueryResult.SessionInfo> selected = theSessionIndex
            .evaluateClientsToStream(query)
            .distinct()
            .sorted(SESSION_COMPARATOR)
            .map(s -> createSessionInfo(s, requestedProperties))
            .collect(Collectors.toList());

        // Create a result with the local contribution
        final SessionFetchQueryResult localResult = request.constrainedResult(
            selected, selected.size());

        // When the cluster-wide merge is done, return the result
        clusterFuture.thenAccept(result -> callback.respond(merger.finalise(result, localResult)));
    }

    /**
     * Creates a {@link SessionFetchQueryResult.SessionInfo session info} object for the given client.
     * @param client to be inspected
     * @param requestedProperties an optional set of properties to return
     * @return a new session info object containing details of the client
     */
    private static SessionFetchQueryResult.SessionInfo createSessionInfo(Client client, Set<String> requestedProperties) {
        SessionProperties sessionProperties = client.getSessionProperties();

        // Get the properties map - either all the session properties or just some of them
        final Map<String, String> properties;
        // A null set means all properties. The HashMap copy is what has $StartTime removed below,
        // not the map returned by getAllProperties.
        if (requestedProperties == null) {
            properties = new HashMap<>(sessionProperties.getAllProperties());
        }
        else {
            // This map also has $StartTime removed below, so it must support remove.
            properties = sessionProperties.getProperties(requestedProperties);
        }

        // Remove the start time from the properties before returning
        properties.remove("$StartTime");
        // The start time is read from sessionProperties, not from the trimmed map, so it is
        // present even if it was not requested. For example, "1500" becomes 1500L. A null or
        // non-numeric value throws NumberFormatException.
        return new SessionFetchQueryResult.SessionInfo(
            new Long(sessionProperties.getProperty("$StartTime")),
            properties);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
