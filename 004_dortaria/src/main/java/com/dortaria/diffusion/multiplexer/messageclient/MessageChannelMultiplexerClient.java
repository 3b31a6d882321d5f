package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagequeue.OutboundMessageQueueNumbers;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import net.jcip.annotations.ThreadSafe;

/**
 * Default multiplexer client for connector server clients.
 *
 */
@ThreadSafe
public interface MessageChannelMultiplexerClient extends MultiplexerClient {

    /**
     * Safely dispatches the given {@link Runnable} in a different thread
     * to I/O (e.g. the caller thread).
     *
     * @param runnable the {@link Runnable} to execute.
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);

    /**
     * @return the message queue numbers
     */
    OutboundMessageQueueNumbers getMessageQueueNumbers();

    /**
     * @return the first sequence still available for recovery
     */
    int getAvailableSequence();
}
