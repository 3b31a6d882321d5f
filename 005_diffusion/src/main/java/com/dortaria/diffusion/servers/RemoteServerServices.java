package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import org.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for service to manage connections to remote Diffusion servers in the primary role.
 */
public interface RemoteServerServices extends Startable {

    /**
     * Create a remote server.
     *
     * @param sessionDescription the requesting session
     * @param remoteServer the remote server definition
     * @return CompletableFuture supplying the {@link CreateRemoteServerResult}.
     */
    CompletableFuture<CreateRemoteServerResult> createRemoteServer(
            SessionDescription sessionDescription,
            RemoteServerDefinition remoteServer);

    /**
     * Close and remove a secondary link.
     *
     * @param sessionDescription the requesting session
     * @param remoteServerName the name of the remote server
     * @return CompletableFuture that will be completed when the link is removed.
     */
    CompletableFuture<Void> removeRemoteServer(
            SessionDescription sessionDescription,
            String remoteServerName);

    /**
     * Check a secondary's server details and connection state.
     *
     * @param remoteServerName the name of the remote server
     * @return CompletableFuture supplying the {@link RemoteServers.CheckRemoteServerResult}.
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(String remoteServerName);

    /**
     * Get the current secondary servers.
     *
     * @return the {@link List} of secondaries
     */
    List<RemoteServers.RemoteServer> getRemoteServers();

    /**
     * Connect an acceptor link to a client.
     *
     * @param client representing the link
     * @param remoteServerName the name of the remote server
     * @param sessionId of the incoming client
     * @return CompletableFuture for the registration
     */
    CompletableFuture<Void> registerSecondaryAcceptor(
            InternalClient client,
            String remoteServerName,
            String sessionId);
}
