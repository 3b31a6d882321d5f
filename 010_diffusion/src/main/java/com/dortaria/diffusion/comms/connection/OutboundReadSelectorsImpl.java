/*
 * A singleton enum set up on first use takes the inbound thread pool and a per-thread byte buffer
 * provider sized to the maximum message size. It also creates and starts the configured number of
 * read selectors. Callers take a selector from getSelector, which cycles through them in turn,
 * then pass it to register. Register binds the handler's channel to that selector and queues a
 * read registration that uses the shared pool and buffer provider.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.io.nio.ByteBufferProvider;
import com.dortaria.diffusion.io.nio.ClientRegisterForRead;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.SelectorManager;
import com.dortaria.diffusion.io.nio.SelectorThreadManager;
import com.dortaria.diffusion.io.nio.ThreadLocalByteBufferProvider;
import com.dortaria.diffusion.io.nio.UnifiedSelector;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The selectors for all outbound connections for incoming/inbound messages.
 *
 */
public enum OutboundReadSelectorsImpl implements OutboundReadSelectors {
    /** The instance. */
    INSTANCE;

    private final ByteBufferProvider byteBufferProvider;
    private Executor threadPool;
    private final UnifiedSelector [] selectors;
    private final AtomicInteger selectorIndex = new AtomicInteger();

    OutboundReadSelectorsImpl() {

        try {
            this.threadPool = (Executor) ThreadService.getInboundThreadPool();
        }
        catch (APIException ex) {
            // An exception here aborts initialisation of the enum, so INSTANCE cannot be used
            // afterwards.
            throw new IllegalStateException("Inbound thread pool error", ex);
        }

        this.byteBufferProvider =
                new ThreadLocalByteBufferProvider(
                        ConfigManager.getConfig().getMaximumMessageSize());

        // The system property diffusion.selector.task.queue.size, default 1024, is passed to each
        // new selector as its task queue size.
        final int selectorTaskQueueSize =
                Integer.getInteger("diffusion.selector.task.queue.size", 1024);

        //The SelectorManager manages the selectorThreads.
        final SelectorManager selectorManager = new SelectorManager(new SelectorThreadManager());

        int size = ConfigManager.getConfig().getNumberOfReadSelectors();
        this.selectors = new UnifiedSelector[size];
        for (int i = 0; i < size; i++) {
            String name = "ClientReadSelector " + i; //The selectorName
            UnifiedSelector unifiedSelector = selectorManager.newSelector(name, selectorTaskQueueSize);
            // Each selector is started before it is stored, so getSelector only hands out started
            // selectors.
            unifiedSelector.start();
            this.selectors[i] = unifiedSelector;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void register(SelectableChannel socketChannel,
            ReadChannelHandler taskHandler,
            UnifiedSelector selector) {
        // The channel gets the selector's registrant before the registration request is queued on
        // that selector.
        taskHandler.getChannel().setRegistrant(selector.registrant());
        selector.request(new ClientRegisterForRead(
                socketChannel,
                taskHandler,
                threadPool,
                selector.registrant(),
                byteBufferProvider));
    }

    /** {@inheritDoc} */
    @Override
    public UnifiedSelector getSelector() {
        // Mask the sign bit so the index stays valid after the counter wraps
        return selectors[(selectorIndex.incrementAndGet() & Integer.MAX_VALUE) % selectors.length];
    }
}
