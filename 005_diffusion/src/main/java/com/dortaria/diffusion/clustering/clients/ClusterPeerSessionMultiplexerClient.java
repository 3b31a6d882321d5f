package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.function.BiConsumer;

interface ClusterPeerSessionMultiplexerClient extends MessageQueueMultiplexerClient, Sender {

    /**
     * Register with multiplexer, ensuring the given message channel is used.
     *
     * @param messageChannel the channel to use
     * @param initialise body to run once registration complete, but before command execution begins
     */
    void register(
        MessageChannel messageChannel,
        BiConsumer<ServerMultiplexerState, RecipientMultiplexerState> initialise);

    /**
     * Unregister from the multiplexer.
     */
    void unregister();

    /**
     * Send close request to peer.
     */
    void sendCloseAndUnregister();

    /**
     * Notify the multiplexer client that close has been requested.
     */
    void onCloseInitiated();

    interface Factory {

        /**
         * Create a new multiplexer client.
         *
         * @param multiplexer the multiplexer to attach the client to
         * @param messageQueue queue for pending messages
         * @param clientCallbacks further callbacks
         * @return the new client
         */
        ClusterPeerSessionMultiplexerClient create(
            ServerMultiplexer multiplexer,
            OutboundMessageQueue messageQueue,
            MessageQueueMultiplexerClientCallbacks clientCallbacks);

    }

}
