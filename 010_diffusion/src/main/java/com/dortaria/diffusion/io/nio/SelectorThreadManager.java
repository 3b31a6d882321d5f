package com.dortaria.diffusion.io.nio;

import java.nio.channels.Selector;

/**
 * The SelectorThreadManager used manages the creation of
 * {@link SelectorThread} instances.
 * <P>
 *
 */
public class SelectorThreadManager {
    /** Default queue size of 131072 requests. */
    private static final int DEFAULT_QUEUE_SIZE = 128 * 1024;

    /**
     * Create a new selector thread with the given name and event handler.
     * <P>
     *
     * @param name the name to use for the thread.
     * @param selector the NIO Selector.
     * @param eventHandler the event handler for the selector thread.
     * @return the new selector thread.
     */
    public SelectorThread newSelectorThread(final String name,
        final Selector selector,
        final SelectorThread.EventHandler eventHandler) {
        // Every thread built by either overload gets 10 as its second argument. This overload uses
        // DEFAULT_QUEUE_SIZE, 128 * 1024 = 131072 requests.
        final SelectorThread selectorThread =
            new SelectorThreadImpl(
                name,
                10,
                DEFAULT_QUEUE_SIZE,
                selector, eventHandler);

        return selectorThread;
    }

    /**
     * Create a new selector thread with the given name and event handler.
     * <P>
     *
     * @param name the name to use for the thread.
     * @param selector the NIO Selector.
     * @param eventHandler the event handler for the selector thread.
     * @param queueSize the size of the event queue.
     * @return the new selector thread.
     */
    public SelectorThread newSelectorThread(final String name,
        final Selector selector,
        final SelectorThread.EventHandler eventHandler,
        final int queueSize) {
        // queueSize is passed through as given. No range check is made here.
        final SelectorThread selectorThread =
            new SelectorThreadImpl(
                name,
                10,
                queueSize,
                selector, eventHandler);

        return selectorThread;
    }
}
