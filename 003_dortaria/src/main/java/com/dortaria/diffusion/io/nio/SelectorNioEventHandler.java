package com.dortaria.diffusion.io.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Interface for all handlers of SelectionKeys.
 * <p>
 *
 */
interface SelectorNioEventHandler {

    /**
     * Called when then Selector has been started.
     */
    void onStart();

    /**
     * Called at the start of each iteration of the selection loop.
     *
     * @param selector the Selector used to provide SelectionKeys
     */
    void onLoopStart(Selector selector);

    /**
     * Called at the end of each iteration of the selection loop after all
     * SelectionKeys have been processed.
     */
    void onLoopExit();

    /**
     * Called when Selector is stopping.
     */
    void onStop();

    /**
     * Process a SelectionKey.
     *
     * @param selector the Selector that provided the SelectionKey
     * @param counter  the counter the selection key increments that should be
     *                 decremented on processing complete
     * @param key      the SelectionKey
     */
    void processSelectionKey(Selector selector,
                             SelectorKeyCounter counter,
                             SelectionKey key);
}
