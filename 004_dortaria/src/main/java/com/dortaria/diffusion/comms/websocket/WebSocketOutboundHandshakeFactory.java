/*
 * Builds a websocket client handshake for each server it is asked to connect to. Each handshake
 * takes its host, port and path from the given server details and shares the one maximum message
 * size fixed when the factory is made.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;

import net.jcip.annotations.Immutable;

/**
 * Factory to create outbound websocket handshakes.
 *
 */
@Immutable
public final class WebSocketOutboundHandshakeFactory implements OutboundHandshakeFactory {
    private final int maxMessageSize;

    public WebSocketOutboundHandshakeFactory(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    @Override
    public OutboundHandshake create(InternalServerDetails serverDetails) {

        // A new handshake is made on every call, so each connection attempt gets its own random
        // request key.
        return new WebSocketOutboundHandshake(
            serverDetails.getHost(),
            serverDetails.getPort(),
            serverDetails.getPath(),
            maxMessageSize);
    }
}
