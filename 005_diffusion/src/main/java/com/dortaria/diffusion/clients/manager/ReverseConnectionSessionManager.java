package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.comms.connection.request.ReverseConnectionSessionRequest;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;

/**
 * Manages the reverse connection session creation.
 */
public interface ReverseConnectionSessionManager {

    /**
     * Accepts and creates reverse connection session request.
     *
     * @param clientRequest the reverse connection session request.
     * @param inboundHandshake the inbound handshake to handle the request.
     */
    void acceptReverseConnection(ReverseConnectionSessionRequest clientRequest,
         InboundHandshake inboundHandshake);

}
