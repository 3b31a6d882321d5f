package com.dortaria.diffusion.io.nio;

import java.nio.channels.Selector;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * This class provides a pool of Selectors that can be used
 * for short-lived select() operations, such as the SocketChannel
 * connect.
 *
 *
 */
final class SelectorPool {

    /**
     * One pool serves the whole process. It opens all its temporary selectors when this class is
     * first used.
     */
    private static SelectorPoolImpl theInstance = new SelectorPoolImpl();

    /**
     * Retrieve a temporary selector object from the selector pool
     *
     * @return the allocated Selector or null if no Selector
     * could be allocated.
     */
    static Selector getSelector() {
        // This may return null after waiting, so callers must handle a missing selector.
        return theInstance.getSelector();
    }

    /**
     * Return a temporary selector to the pool.
     *
     * @param selector temporary selector that
     * was allocated from the selector pool.
     */
    static final void returnSelector(Selector selector) {
        theInstance.returnSelector(selector);
    }

}
