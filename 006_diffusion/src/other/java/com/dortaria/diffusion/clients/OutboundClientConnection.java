package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;

/**
 * This class represents a connection to one Topic client
 * from a publisher.
 *
 */
public interface OutboundClientConnection {

    /**
     * @return the identity of the client as defined by the
     * server when the client session was set up
     */
    String getIdentity();

    /**
     * Close this client.
     * @param closeReason - why is this happening?
     * @param exception - any internal exception that caused this
     */
    void close(ClientCloseReason closeReason, Throwable exception);
}
