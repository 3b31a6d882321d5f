package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;
import org.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Manages the remote server primary links.
 *
 */
public interface RemoteServerPrimaryLinkManager extends Startable {
    /**
     * Load the remote servers from {@link RemoteServers.PrimaryInitiator}s.
     *
     * @param primaryInitiators the primary initiators
     */
    void load(List<RemoteServers.PrimaryInitiator> primaryInitiators);

    /**
     * Adds a new remote server.
     *
     * @param primaryInitiator the primary initiator to add
     */
    void add(RemoteServers.PrimaryInitiator primaryInitiator);

    /**
     * Removes a remote server. Closes all connections to the secondary server
     * for that server name.
     *
     * @param serverName the name of the remote server
     * @return {@code true} if the server could be removed, {@code false}
     *         otherwise.
     */
    boolean remove(String serverName);

    /**
     * Checks the named remote server.
     *
     * @param serverName
     *            the name to check.
     * @return the result.
     */
    CompletableFuture<RemoteServers.CheckRemoteServerResult> check(String serverName);

    /**
     * Register the secondary server acceptor that was accepted by the given primary server.
     *
     * @param internalClient
     *            the client for the secondary.
     * @param remoteServerName
     *            the name of the remote server that the secondary is connected to.
     * @param requestId
     *            the request id used to establish the registration request.
     * @return a future which can used to wait for the server to accept the registration.
     */
    CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String remoteServerName,
        String requestId);
}
