package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for link implementations to a remote server.
 *
 */
interface RemoteServerLink {

    /**
     * @return the remote server's name.
     */
    String getServerName();

    /**
     * The type of remote server this link connects to.
     */
    RemoteServers.RemoteServer.Type getType();

    /**
     * Checks the link. The future completes with the check result.
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> check();
}
