/*
 * Receives event batches that a peer forwards for listeners this server registered with it. Each
 * batch goes to the replication services under the peer session's id, and the request is then
 * acknowledged with a null response.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.NoSuchConversationException;

/**
 * Service for receiving clustered session events from peers.
 *
 */
public final class PeerSessionEventService
    extends AbstractCommandService<SessionPropertiesEventBatch, Void, ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    /**
     * Constructor.
     *
     * @param sessionEventServices
     */
    public PeerSessionEventService(ReplicationSessionEventServices sessionEventServices) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public void safeOnRequest(ClusterPeerSession session, SessionPropertiesEventBatch events,
        CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

        // If no registration is stored for this session id, onEventsFromPeer throws
        // NoSuchConversationException. In that case respond is never reached and the exception
        // leaves safeOnRequest.
        theSessionEventServices.onEventsFromPeer(session.getSessionId(), events);
        callback.respond(null);
    }
}
