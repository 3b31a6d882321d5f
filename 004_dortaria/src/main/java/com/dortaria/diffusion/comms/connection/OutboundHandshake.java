package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handshake for outbound connections.
 */
public interface OutboundHandshake {

    /**
     * Connect handshake.
     *
     * @return the connection response
     * @throws IOException on error during handshake
     */
    ConnectionResponse connect(
         NetworkChannel channel,
         ConnectionRequest request,
         ByteBuffer initialBuffer)
    throws IOException;

    /**
     * Reconnect handshake for protocols 5 onwards.
     *
     * @return the connection response
     * @throws IOException on error during handshake
     */
    ConnectionResponse reconnect(
            NetworkChannel channel,
            ReconnectionRequest reconnectionRequest,
            ByteBuffer initialBuffer)
        throws IOException;

    /**
     * Reverse connection handshake, made by a primary server to a secondary server.
     *
     * @return the connection response
     * @throws IOException on error during handshake
     */
    ConnectionResponse reverseConnect(
        NetworkChannel channel,
        ReverseConnectionRequest request,
        ByteBuffer initialBuffer)
            throws IOException;
}
