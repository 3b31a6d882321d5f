package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.replication.ReplicableServices;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * managed collection of RemoteServerLinks and potential ReverseSecondary connections.
 *
 */
interface RemoteServerManager extends RemoteServerRegistry, RemoteServerMissingTopicNotifiers,
    ReverseConnectionSessionManager, ReplicableServices {

    /**
     * Registers and starts reverse connections for the list of RemoteServerDefinitions.
     *
     * @param remoteServers The list of remote servers to load
     */
    void loadRemoteServers(List<RemoteServerDefinition> remoteServers);

    /**
     * Defines and starts a link to a remote server.
     *
     * @param remoteServer to be linked
     */
    void newRemoteServer(RemoteServerDefinition remoteServer);

    /**
     * Removes and stops a link to a remote server.
     *
     * @param remoteServerName to be unlinked
     */
    void removeRemoteServer(String remoteServerName);

    /**
     * Requests checking of a remote server link.
     *
     * @param remoteServerName to be checked
     * @return future for the check result
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(String remoteServerName);

    /**
     * Accepts an incoming connection from a secondary.
     *
     * @param httpServerService the client handling the connection
     * @param host of the secondary
     * @param serviceId on the primary
     * @return future completes when fully connected to secondary
     */
    CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient httpServerService,
        String host,
        String serviceId);

    /**
     * Disconnects all remote servers when server closing.
     */
    void shutDown();
}
