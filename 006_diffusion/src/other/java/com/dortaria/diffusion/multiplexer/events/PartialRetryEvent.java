package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelSendResultPartial;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import net.jcip.annotations.Immutable;

/**
 * Reattempt sending a message after a previous partial send.
 */
@Immutable
public final class PartialRetryEvent implements MultiplexerEvent {
    private final MultiplexerClient client;

    private final MessageChannel channel;

    private final MessageChannelSendResultPartial result;

    /**
     *  @param client the multiplexed client HANDLING_PARTIAL and awaiting
     *  the writer space
     * @param channel the message channel HANDLING_PARTIAL and awaiting
     * the writer space
     * @param result the result of the PARTIAL send
    */
    public PartialRetryEvent(
        MultiplexerClient client, MessageChannel channel, MessageChannelSendResultPartial result) {
        this.client = client;
        this.channel = channel;
        this.result = result;
    }


    /**
     * Get the MessageChannel.
     *
     * @return the MessageChannel
     */
    public MessageChannel getMessageChannel() {
        return channel;
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent(Multiplexer theMultiplexer,
                            Bucket<MultiplexerClient> clientPostProcessingBucket) {

        // Must run on the client's own multiplexer. This is checked only with assertions enabled.
        assert theMultiplexer == client.getMultiplexer();

        MessageChannel channel = getMessageChannel();
        if (channel != null) {
            // The partial send is resumed first, so the readiness test below sees the state after
            // the resume.
            channel.resumePartial(result);
        }

        // Re-run this client's processing queue
        if (client.isReadyToProcess()) {
            // The client is re-queued only when it has work ready; otherwise nothing more happens
            // for it in this loop.
            clientPostProcessingBucket.add(client);
        }
    }
}
