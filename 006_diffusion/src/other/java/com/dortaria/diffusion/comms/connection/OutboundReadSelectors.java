package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.io.nio.ClientReadSelector;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;

import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton instance of {@link ClientReadSelector}s. These are the 
 * threads that receive messages on a port.
 */
enum OutboundReadSelectors {

    /**
     * The enum holds a single instance created on first use, which is when the selector threads
     * start, normally at the first successful connect.
     */
    INSTANCE;

    /**
     * the array of read selector objects
     */
    private final ClientReadSelector[] readSelectors;
    /**
     * The round-robin index of which read selector to use
     */
    private final AtomicInteger readSelectorIndex = new AtomicInteger();

    private OutboundReadSelectors() {
        int size = ConfigManager.getConfig().getNumberOfReadSelectors();
        Executor threadPool;

        try {
            threadPool = (Executor) ThreadService.getInboundThreadPool();
        }
        catch (APIException ex) {
            // A failure here surfaces as ExceptionInInitializerError on first use, and
            // NoClassDefFoundError on later uses.
            throw new IllegalStateException("Inbound thread pool error", ex);
        }

        readSelectors = new ClientReadSelector[size];
        for (int i = 0; i < size; i++) {
            // Threads are named by position, for example "ClientReadSelector 0".
            ClientReadSelector selector = new ClientReadSelector("ClientReadSelector " + i, threadPool);
            selector.start();
            readSelectors[i] = selector;
        }
    }

    /**
     * Registers a handler to be executed symmetrically from the pool based on
     * incoming data.
     *
     * @param socketChannel
     *            The socket channel the data will be coming from
     * @param taskHandler
     *            The consumer
     */
    public void registerConnection(SocketChannel socketChannel, ReadChannelHandler taskHandler) {
        /*
         * Round robin across the read sectors
         */
        int index = (readSelectorIndex.incrementAndGet() & Integer.MAX_VALUE) % readSelectors.length;
        // The counter starts at zero and is incremented first, so with 3 selectors the order is 1,
        // 2, 0, 1.
        ClientReadSelector selector = readSelectors[index];

        selector.register(socketChannel, taskHandler);
    }

}
