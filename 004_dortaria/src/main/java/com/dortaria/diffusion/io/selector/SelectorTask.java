package com.dortaria.diffusion.io.selector;

import java.nio.channels.Selector;

/**
 * A task run on the selector thread.
 */
@FunctionalInterface
public interface SelectorTask {

    /**
     * Run the task.
     *
     * @param selector the selector of the thread running the task
     */
    void run(Selector selector);
}
