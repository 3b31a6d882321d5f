package com.dortaria.diffusion.multiplexer;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

/**
 * A multiplexer using a {@link MultiplexerStateImpl}.
 */
@NotThreadSafe
public final class ClientMultiplexerImpl extends AbstractMultiplexerImpl<MultiplexerStateImpl> {

    /**
     * Constructor.
     *
     * @param multiplexerName a name for the multiplexer.
     * @param qSize the size of the event queue.
     * @param scheduler the scheduler to use for background tasks.
     * @param threadPriority the thread priority.
     */
    public ClientMultiplexerImpl(
        String multiplexerName,
        int qSize,
        ScheduledExecutorService scheduler,
        int threadPriority) {
        // Each multiplexer gets its own new state, which isMyState compares by identity.
        super(new MultiplexerStateImpl(), multiplexerName, qSize, scheduler, threadPriority);
    }
}
