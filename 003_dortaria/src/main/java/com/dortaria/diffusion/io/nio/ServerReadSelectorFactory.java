package com.dortaria.diffusion.io.nio;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A factory for {@link ServerReadSelector ServerReadSelectors}.
 *
 */
@ThreadSafe
public class ServerReadSelectorFactory {

    private final Executor inboundThreadPool;
    private final ScheduledExecutorService backgroundThreadPool;
    /**
     * Ids start at 1 and increase with each create, so selectors from one factory get distinct
     * names.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Create a new {@link ServerReadSelectorFactory}.
     *
     * @param inboundThreadPool the thread pool to schedule inbound listener callbacks
     * @param backgroundThreadPool the thread pool to process background tasks (e.g. tidying)
     */
    public ServerReadSelectorFactory(Executor inboundThreadPool, ScheduledExecutorService backgroundThreadPool) {
        this.inboundThreadPool = inboundThreadPool;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    /**
     * Create a new {@link ServerReadSelector} with the given {@link NIOConnector} configuration and
     * {@link ServerReadSelectorImpl.ExitListener}.
     *
     * @param connector the connector configuration (timeouts etc.)
     * @param exitListener listen to selector thread exits
     * @return the {@link ServerReadSelector} instance
     */
    ServerReadSelector create(NIOConnector connector, ServerReadSelectorImpl.ExitListener exitListener) {
        // For example, a connector named "C" yields "C ServerReadSelector 1", then "C
        // ServerReadSelector 2".
        String name = connector.getName() + " ServerReadSelector " + nextId.getAndIncrement();
        return new ServerReadSelectorImpl(name, connector, exitListener, inboundThreadPool, backgroundThreadPool);
    }
}
