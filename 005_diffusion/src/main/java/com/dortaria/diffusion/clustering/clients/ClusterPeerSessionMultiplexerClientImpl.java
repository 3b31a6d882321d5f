/*
 * Adapts the abstract message-queue multiplexer client for cluster peer sessions. Every public
 * operation is wrapped in enqueueEvent, so registration, sending, unregistering and the close
 * handshake run later as events against the server multiplexer state, not on the caller's thread.
 * A volatile close flag set by onCloseInitiated switches the network push timeout from unbounded
 * to zero.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.RecipientMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;

import java.util.function.BiConsumer;

final class ClusterPeerSessionMultiplexerClientImpl
    extends AbstractMessageQueueMultiplexerClient<ServerMultiplexer, MessageQueueMultiplexerClientCallbacks>
    implements ClusterPeerSessionMultiplexerClient {

    /**
     * Volatile so that a write from any thread is seen by getNetworkPushTimeout.
     */
    private volatile boolean closeInitiated = false;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer to attach the client to
     * @param messageQueue queue for pending messages
     * @param clientCallbacks further callbacks
     */
    ClusterPeerSessionMultiplexerClientImpl(
        ServerMultiplexer multiplexer,
        OutboundMessageQueue messageQueue,
        MessageQueueMultiplexerClientCallbacks clientCallbacks) {

        super(multiplexer, messageQueue, 0, clientCallbacks);
    }

    @Override
    public void register(
            MessageChannel messageChannel,
            BiConsumer<ServerMultiplexerState, RecipientMultiplexerState> initialise) {
        // Order matters: the client registers first, then binds the channel, and only then runs
        // initialise. The callback therefore sees a registered client with its channel already
        // set.
        enqueueEvent((ServerMultiplexerState state) -> {
            register(state);
            setMessageChannel(state, messageChannel);
            initialise.accept(state, this);
        });
    }

    @Override
    public void unregister() {
        enqueueEvent(this::unregister);
    }

    @Override
    public void sendCloseAndUnregister() {
        enqueueEvent(state -> {
            MessageChannel messageChannel = getMessageChannel();
            // With no channel there is nothing to send or wait on, so the event does nothing and
            // does not unregister.
            if (messageChannel != null) {
                sendMessage(state, CloseRequestMessage.INSTANCE);
                // Unregistering waits until the channel reports that it has closed, rather than
                // happening straight after the close request is sent.
                messageChannel.setListener(new MessageChannelListener.NullMessageChannelListener() {

                    @Override
                    public void messageChannelClosed(
                        MessageChannel channel, MessageChannelClosedReason reason, Throwable cause) {
                        unregister();
                    }

                });
            }
        });
    }

    @Override
    public void send(Message message) {
        enqueueEvent(state -> sendMessage(state, message));
    }

    @Override
    protected int getNetworkPushTimeout() {
        // Before close is initiated, pushes may wait without bound; afterwards the timeout is
        // zero.
        if (closeInitiated) {
            return 0;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void onCloseInitiated() {
        closeInitiated = true;
    }

}
