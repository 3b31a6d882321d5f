package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;

import java.io.IOException;
import java.util.List;

/**
 * Factory for making outbound connections.
 *
 */
public interface OutboundConnectionFactory {

    /**
     * The mid state of connecting.
     */
    interface PendingConnection {
        /**
         * Obtain the response from the pending connection.
         *
         * @return the response.
         */
        ConnectionResponse getResponse();

        /**
         * Create a connection.
         *
         * @param outboundQueueConfiguration
         * @param recoveryBufferSize
         * @param connectionCallbacks
         * @param messageHandler
         * @param inboundThreadKey
         * @return the connection.
         */
        OutboundConnection createConnection(
            OutboundQueueConfiguration outboundQueueConfiguration,
            int recoveryBufferSize,
            OutboundConnectionCallbacks connectionCallbacks,
            OutboundConnectionMessageHandler messageHandler,
            Object inboundThreadKey);
    }

    /**
     * Make a connection to a server.
     *
     * @param serverDetailsList the list of server details
     * @param connectionRequest the connection request
     * @param handshakeEventListener the listener
     *
     * @return a pending connection on which to create the connection
     *
     * @throws IOException
     */
    PendingConnection connectMessageChannel(
        List<ServerDetails> serverDetailsList,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener) throws IOException;

    /**
     * Make a connection to a server over a channel that the server opened, as for a reverse
     * connection.
     *
     * @param serverDetails the server details
     * @param connectionRequest the connection request
     * @param handshakeEventListener the listener
     * @param networkChannel the channel the server opened
     *
     * @return a pending connection on which to create the connection
     *
     * @throws IOException
     */
    PendingConnection connectReverseMessageChannel(
        ServerDetails serverDetails,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener,
        NetworkChannel networkChannel) throws IOException;
}
