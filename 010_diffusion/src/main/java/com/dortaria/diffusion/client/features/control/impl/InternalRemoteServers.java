package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.concurrent.CompletableFuture;

/**
 * The {@link RemoteServers} feature with the operations a server uses on its links.
 */
public interface InternalRemoteServers extends RemoteServers {

    /**
     * Register the session as the link of a secondary acceptor that the primary server asked for.
     *
     * @param serverName the name of the remote server
     * @param requestId the identity of the request of the primary server
     * @return a future that completes when the server has registered the session
     */
    CompletableFuture<?> registerSecondaryAcceptor(String serverName, String requestId);
}
