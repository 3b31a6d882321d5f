package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.clients.InternalClient;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for primary remote server link to reverse-initiating secondary.
 */
/* package */interface RemoteServerPrimaryLink extends RemoteServerLink {

    /**
     * Start the retrying connections for this primary server.
     *
     * @param isPersistent whether the connections are persistent
     */
    void startConnections(boolean isPersistent);

    /**
     * De-activate the retrying connections for this primary server.
     */
    void deactivate();

    /**
     * Close all connections.
     */
    void closeConnections();

    /**
     * Register a secondary acceptor for the given remote server name.
     *
     * @param client the client requesting the connect
     * @param requestId Uniquely identifies the registration
     * @return a future for the registration
     */
    CompletableFuture<Void> registerSecondaryAcceptor(InternalClient client, String requestId);

    /**
     * Notifies the link that the transient client closed and could be re-created.
     *
     * @param closedClient The closed transient client.
     */
    void sessionClosed(InternalClient closedClient);
}
