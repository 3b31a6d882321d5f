package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.time.TimeSource;

/**
 * Factory to construct a {@link WriteSelector}.
 *
 */
public class WriteSelectorFactory {
    private final TimeSource timeSource;

    /**
     * Constructor.
     * @param timeSource the time source.
     */
    public WriteSelectorFactory(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    /**
     * Create a write selector, including starting the thread that drives it.
     *
     * @param name                Identifies the write selector thread
     * @param threadPriority      Priority to assign to the write selector
     * @param queueSize           The size of the queue to wait for commands
     * @return                    The configured selector
     */
    public WriteSelector create(
            String name,
            int threadPriority,
            int queueSize) {
        // Each call creates its own selector thread. The returned selector is already started, so
        // callers must not expect to start it.
        WriteSelectorImpl result =
                new WriteSelectorImpl(name, threadPriority, queueSize, timeSource);
        result.start();
        return result;
    }
}
