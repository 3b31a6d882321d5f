package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.tcp.MessageToClientParser;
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
     * @return the connection result
     * @throws IOException on error during handshake
     */
    ConnectionResult connect(
         NetworkChannel channel,
         ConnectionRequest request,
         MessageToClientParser messagseParser,
         ByteBuffer initialBuffer)
    throws IOException;

    /**
     * Reconnect handshake for protocols 5 onwards.
     *
     * @return the connection result
     * @throws IOException on error during handshake
     */
    ConnectionResult reconnect(
            NetworkChannel socketChannel,
            ReconnectionRequest reconnectionRequest,
            MessageToClientParser messagseParser,
            ByteBuffer initialBuffer)
        throws IOException;

    /**
     * Reconnect handshake.
     *
     * @return the connection result
     * @throws IOException on error during handshake
     */
    ConnectionResult reconnect(
        NetworkChannel socketChannel,
        Protocol4ReconnectionRequest reconnectionRequest,
        MessageToClientParser messagseParser,
        ByteBuffer initialBuffer)
            throws IOException;
}
