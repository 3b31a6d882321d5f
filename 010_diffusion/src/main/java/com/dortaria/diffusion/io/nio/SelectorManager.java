package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.channels.Selector;

/**
 * Manages selectors
 */
public class SelectorManager {

    /**
     * The selector thread manager used by this processor.
     */
    private final SelectorThreadManager selectorThreadManager;

    /**
     * Create a new selector thread with the given name and event handler.
     * <P>
     *
     * @param name the name to use for the thread.
     * @param eventHandler the event handler for the selector thread.
     * @return the new selector thread.
     */
    private SelectorThread getSelectorThread(
        final String name,
        final SelectorThread.EventHandler eventHandler) {
        // Each call opens a new Selector for the new thread.
        return selectorThreadManager
            .newSelectorThread(name, nioSelector(), eventHandler);
    }

    /**
     * Create a new selector thread with the given name and event handler.
     * <P>
     *
     * @param name the name to use for the thread.
     * @param eventHandler the event handler for the selector thread.
     * @param queueSize maximum size of the request queue.
     * @return the new selector thread.
     */
    private SelectorThread getSelectorThread(
        final String name,
        final MultiSourceEventHandler eventHandler,
        final int queueSize) {
        return selectorThreadManager
            .newSelectorThread(name, nioSelector(), eventHandler, queueSize);
    }

    /**
     * Create a new NIO selector.
     * <P>
     *
     * @return a new NIO selector.
     */
    /* package */Selector nioSelector() {
        try {
            return Selector.open();
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so the factory methods declare
            // no exceptions.
            throw new IllegalStateException("Unable to open a new selector", e);
        }
    }

    /**
     * Constructor.
     *
     * @param manager a {@link SelectorThreadManager} to be used by this
     *        instance.
     */
    public SelectorManager(SelectorThreadManager manager) {
        this.selectorThreadManager = manager;
    }

    /**
     * Factory method for creating a {@link UnifiedSelector}.
     *
     * @param name The name to apply to this {@link UnifiedSelector}.
     * @return a new UnifiedSelector
     */
    public UnifiedSelector newSelector(final String name) {
        // Starts with no accept, read or write handler set.
        final MultiSourceEventHandler eventHandler =
                new MultiSourceEventHandler();

        // This overload uses SelectorThreadManager's default queue size of 131072 requests.
        final SelectorThread thread = getSelectorThread(name, eventHandler);

        final UnifiedSelector unifiedSelector =
                new UnifiedSelector(thread);
        unifiedSelector.setup();

        return unifiedSelector;
    }

    /**
     * Factory method for creating a {@link UnifiedSelector}.
     *
     * @param name The name to apply to this {@link UnifiedSelector}.
     * @param size maximum size of the request queue.
     * @return a new UnifiedSelector
     */
    public UnifiedSelector newSelector(final String name, final int size) {
        final MultiSourceEventHandler eventHandler =
            new MultiSourceEventHandler();

        // size is passed on unchanged as the queue size, with no range check here.
        final SelectorThread thread =
            getSelectorThread(name, eventHandler, size);

        final UnifiedSelector unifiedSelector =
            new UnifiedSelector(thread);
        unifiedSelector.setup();

        return unifiedSelector;
    }
}
