package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.concurrent.CompletableFuture;

/**
 * Invocation of the "session fetch" service is sent to the peers selected by
 * session fetch (based on the indexes for those matching sessions).
 *
 */
@FunctionalInterface
public interface SessionFetchClusteringStrategy {

    /**
     * Invoke the "session fetch" service, passing the request to the peers
     * select by session fetch.
     *
     * @param command request
     * @param merger the implementation of the result merger to apply
     * @return the merged results from all peers
     */
    CompletableFuture<SessionFetchQueryResult> invokeOnPeers(
        SessionFetchQuery command,
        SessionFetchQueryResult.Merger merger);
}
