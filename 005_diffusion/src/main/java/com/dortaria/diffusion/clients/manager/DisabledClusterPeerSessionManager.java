/*
 * Rejects every cluster peer connection outright, so an inbound request never creates a peer
 * session when clustering is disabled.
 */
package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;

/**
 * The cluster peer session manager used when clustering is disabled.
 */
public class DisabledClusterPeerSessionManager implements ClusterPeerSessionManager {

    /**
     * {@inheritDoc}
     */
    @Override
    public void acceptConnection(SessionConfig sessionConfig,
                               ConnectionRequest request,
                               MessageChannelFactory<MessageChannelListener> messageChannelProvider,
                               InboundHandshake inboundHandshake) throws ParseHTTPException{
        // All arguments are ignored and the handshake is not touched. The method never returns
        // normally, so callers must treat this ParseHTTPException as the refusal and report it
        // themselves.
        throw new ParseHTTPException("Replication services are disabled");
    }
}
