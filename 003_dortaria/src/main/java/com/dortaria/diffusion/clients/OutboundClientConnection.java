package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;

/**
 * The top level client info that represents an client during the handshake
 * phase of registering with a multiplexer as well as the result of a successful
 * registration (including after reconnection).
 *
 */
public interface OutboundClientConnection {

    /***
     * @return The client's ID.
     */
    public String getClientID();

    /**
     * @return The configured size of the outbound buffer
     */
    public int getOutputBufferSizeConfig();

    /**
     * Closes the client with the given reason and cause. The proxy calls this with INTERNAL_ERROR
     * when a send fails and ignores the result.
     */
    public boolean close(ClientCloseReason closeReason, Throwable throwable);

    /**
     * @return Maximum message queue depth during active  reconnection
     */
    public int getReconnectMaximumQueueDepth();

}
