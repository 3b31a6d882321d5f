package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Adapts an {@link OutboundHandshake} method to accept an
 * {@link ConnectOrReconnectRequest} parameter.
 */
interface HandshakeAdapter {

    /**
     * Adapt the {@link OutboundHandshake} method on the handshake instance using
     * a {@link ConnectOrReconnectRequest} as a parameter.
     *
     * @param initialBuffer the initial {@link ByteBuffer buffer}
     * @param channel the {@link NetworkChannel}
     * @param handshake the {@link OutboundHandshake}
     * @param request the {@link ConnectOrReconnectRequest}
     *
     * @return the {@link ConnectionResponse}
     * @throws IOException if the handshake fails
     */
    ConnectionResponse performHandshake(
        ByteBuffer initialBuffer,
        NetworkChannel channel,
        OutboundHandshake handshake,
        ConnectOrReconnectRequest request) throws IOException;

}
