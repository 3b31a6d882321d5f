package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.queues.OutboundMessageQueueNumbers;

/**
 * Interface used by the multiplexer clients that send messages.
 */
public interface MessageChannelMultiplexerClient extends MultiplexerClient {

    /**
     * Dispatch a runnable in any thread except the multiplexer's thread.
     *
     * @param runnable the runnable to dispatch.
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);

    /**
     * Schedule the multiplexer to look for work in the future.
     *
     * @param timeStamp the timestamp from the epoch (in ms)
     */
    void scheduleNextWakeup(long timeStamp);

    /**
     * @see MessageChannelMultiplexerState#getMessageQueue()
     * @return the outbound queue in its current state
     */
    OutboundMessageQueueNumbers getMessageQueueNumbers();
}
