/*
 * Handles a peer's request to stop receiving session events. It removes the listener keyed by the
 * peer session's id and the conversation id in the request, then acknowledges with a null
 * response.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Deregistration service for receiving clustered session events from peers.
 *
 */
public final class PeerSessionEventDeregistrationService implements CommandService<ConversationId, Void, ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    /**
     * Constructor.
     *
     * @param sessionEventServices
     */
    public PeerSessionEventDeregistrationService(ReplicationSessionEventServices sessionEventServices) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public void onRequest(ClusterPeerSession peerSession, ConversationId cid, ServiceCallback<Void> callback) {
        // deregisterPeerListener returns nothing, so the peer gets the same null response whether
        // or not a listener existed under that key.
        theSessionEventServices.deregisterPeerListener(peerSession.getSessionId(), cid);
        callback.respond(null);
    }

    @Override
    public String toString() {
        // Reports the simple class name.
        return getClass().getSimpleName();
    }
}
