package com.dortaria.diffusion.io.nio;

import java.nio.channels.Selector;

/**
 * A request to the selector queue
 *
 */
interface SelectorTask {
    /**
     * Run the task.
     *
     * @param selector the selector.
     * @param counter the registered keys counter.
     */
    void run(Selector selector, SelectorKeyCounter counter);
}
