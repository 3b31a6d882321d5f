package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Interface for clustered session event services.
 *
 */
public interface ReplicationSessionEventServices extends SessionEventServices {

    /**
     * Register a listener from a peer server.
     *
     * @param peerSession
     * @param request
     * @param callback
     */
    void registerPeerListener(ClusterPeerSession peerSession, SessionEventListenerRegistrationRequest request,
            CommandService.ServiceCallback<ErrorReportList> callback);

    /**
     * Deregister a listener from a peer server.
     *
     * @param sessionId
     * @param cid
     */
    void deregisterPeerListener(InternalSessionId sessionId, ConversationId cid);

    /**
     * Callback for when a listener has been registered with a peer.
     *
     * @param sessionId
     * @param registration
     */
    void localListenerRegisteredWithPeer(InternalSessionId sessionId, ClusteredSessionEventRegistration registration);

    /**
     * Callback for when a listener has been deregistered from a peer.
     *
     * @param key
     */
    void localListenerDeregisteredFromPeer(InternalSessionId key);

    /**
     * Process event batch from a peer.
     *
     * @param sessionId
     * @param events
     * @throws NoSuchConversationException
     */
    void onEventsFromPeer(InternalSessionId sessionId, SessionPropertiesEventBatch events)
        throws NoSuchConversationException;
}
