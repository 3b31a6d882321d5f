/*
 * Passes a peer's request to register a session event listener straight to the replication
 * services. Those services parse the request, store a dispatcher and answer the callback.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Registration service for receiving clustered session events from peers.
 *
 */
public final class PeerSessionEventRegistrationService
    implements CommandService<SessionEventListenerRegistrationRequest, ErrorReportList, ClusterPeerSession> {

    private final ReplicationSessionEventServices theSessionEventServices;

    /**
     * Constructor.
     *
     * @param sessionEventServices
     */
    public PeerSessionEventRegistrationService(ReplicationSessionEventServices sessionEventServices) {
        theSessionEventServices = sessionEventServices;
    }

    @Override
    public void onRequest(ClusterPeerSession session, SessionEventListenerRegistrationRequest request,
        ServiceCallback<ErrorReportList> callback) {

        // The callback is not answered here. registerPeerListener answers it with the parser's
        // error list, with ErrorReportList.SUCCESS, or with a HANDLER_CONFLICT failure.
        theSessionEventServices.registerPeerListener(session, request, callback);
    }

    @Override
    public String toString() {
        // Reports the simple class name.
        return getClass().getSimpleName();
    }
}
