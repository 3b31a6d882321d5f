package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.concurrent.CompletableFuture;

/**
 * Trivial disabled remote primary server link. Always fails a check.
 *
 */
/* package */ final class RemoteServerPrimaryLinkDisabled
    extends AbstractRemoteServerLink
    implements RemoteServerPrimaryLink {

    /* package */ RemoteServerPrimaryLinkDisabled(RemoteServers.PrimaryInitiator primaryInitiator, String failureMessage) {
        // The cast fails with a ClassCastException if the initiator is not a
        // RemoteServerDefinition. The failure message is recorded at once, so the link starts in
        // the failed state.
        super((RemoteServerDefinition) primaryInitiator, null);
        setFailed(failureMessage);
    }

    @Override
    public synchronized CompletableFuture<RemoteServers.CheckRemoteServerResult> check() {
        // Every check reports the failure recorded in the constructor and never tries to connect.
        return failedCheck();
    }

    /**
     * Do nothing since the primary initiator is not enabled.
     *
     * @param isPersistent has no effect.
     */
    @Override
    public void startConnections(boolean isPersistent) {
    }

    /**
     * Do nothing since the primary initiator is not enabled.
     */
    @Override
    public void deactivate() {
    }

    /**
     * Do nothing since the primary initiator is not enabled.
     */
    @Override
    public void closeConnections() {
    }

    /**
     * Register a secondary acceptor for the given remote server name. Throws AssertionError.
     *
     * @param client the client requesting the connect
     * @param requestId Uniquely identifies the registration
     * @return never returns normally
     */
    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(InternalClient client, String requestId) {
        // Callers must never register acceptors against a disabled link.
        throw new AssertionError("Disabled primary initiator register acceptor requested");
    }

    @Override
    public void sessionClosed(InternalClient closedClient) {
        // no op
    }
}
