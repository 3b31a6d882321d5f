package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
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
         * @param serverDetailsList
         * @param connectionRequest
         * @param outboundQueueConfiguration
         * @param recoveryBufferSize
         * @param connectionCallbacks
         * @param messageHandler
         * @param cascadeEventListener
         * @param inboundThreadKey
         * @return the connection.
         */
        OutboundConnection createConnection(
            List<InternalServerDetails> serverDetailsList,
            ConnectionRequest connectionRequest,
            OutboundQueueConfiguration outboundQueueConfiguration,
            int recoveryBufferSize,
            OutboundConnectionCallbacks connectionCallbacks,
            OutboundConnectionMessageHandler messageHandler,
            CascadeEventListener cascadeEventListener,
            Object inboundThreadKey);
    }

    /**
     * Make a connection to a server.
     *
     * @param serverDetailsList the list of server details
     * @param connectionRequest the connection request
     * @param topicAliasMap the topic alias map
     * @param cascadeEventListener the listener
     *
     * @return a pending connection on which to create the connection
     *
     * @throws IOException
     * @throws AuthenticationException
     */
    PendingConnection connectMessageChannel(
        List<InternalServerDetails> serverDetailsList,
        ConnectionRequest connectionRequest,
        TopicAliasMap topicAliasMap,
        CascadeEventListener cascadeEventListener) throws IOException, AuthenticationException;
}
