/*
 * Adapts an internal client to the outbound connection interface. Closing forwards the reason and
 * cause unchanged, and the identity is the client's session id as text.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.OutboundClientConnection;

final class OutboundClientConnectionImpl implements OutboundClientConnection {

    private final InternalClient client;

    /**
     * Constructor.
     */
    public OutboundClientConnectionImpl(InternalClient client) {
        this.client = client;
    }

    @Override
    public void close(ClientCloseReason reason, Throwable cause) {
        client.close(reason, cause);
    }

    @Override
    public String getIdentity() {
        return client.getSessionId().toString();
    }

}
