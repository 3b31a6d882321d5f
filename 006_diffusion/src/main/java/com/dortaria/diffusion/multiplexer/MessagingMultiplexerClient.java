package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.queues.OutboundMessageQueue;

/**
 * A {@link MultiplexerClient} that can handle
 * {@link com.dortaria.diffusion.api.message.Message}s.
 */
public interface MessagingMultiplexerClient extends MultiplexerClient {

    /** @return The message queue. */
    OutboundMessageQueue getMessageQueue();

    /** @param channel The channel to write to. */
    void setMessageChannel(MessageChannel channel);

    /**
     * Trigger a close of the client.
     *
     * @param reason The reason for the close.
     * @param ex the optional exception causing the close.
     */
    void triggerClose(ClientCloseReason reason, Throwable ex);

    /** @return The current size of the queue. */
    int getCurrentQueueSize();

    /** @return The largest size the queue has been. */
    int getLargestQueueSize();
}
