package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * The multiplexer client that a message channel serves: it runs the
 * channel's work in the multiplexer thread, and its blocking work outside it.
 */
public interface MessageChannelMultiplexerClient extends MultiplexerExecutor, MultiplexerClient {

    /**
     * Run a task outside the multiplexer thread.
     *
     * @param runnable the task
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);
}
