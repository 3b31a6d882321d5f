/*
 * Creates named selectors that run one serial loop: each pass runs the queued tasks, then waits up
 * to the select timeout for ready keys and hands them to the key processor. Tasks wait in a
 * bounded ArrayBlockingQueue, whose capacity comes from a system property and defaults to 1024.
 * Callers enqueue through putRequest, which keeps retrying only while the selector is running.
 */
package com.dortaria.diffusion.io.selector.blocking;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Factory for unified selectors based on a {@code BlockingQueue} of {@link SelectorTask} and a serial
 * execution model.
 */
@Immutable
public final class BlockingSelectorFactory implements UnifiedSelectorFactory {
    /**
     * The number of tasks that can be queued for a selector.
     */
    public static final int TASK_QUEUE_SIZE = Integer.getInteger("diffusion.selector.task.queue.size", 1024);

    private final int taskQueueSize;
    private final UnifiedSelectorParameters parameters;

    public BlockingSelectorFactory() {
        // The default setup uses a queue of TASK_QUEUE_SIZE and a select timeout of 1000
        // milliseconds.
        this(TASK_QUEUE_SIZE, UnifiedSelectorParameters.selectTimeout(1000L));
    }

    BlockingSelectorFactory(final int taskQueueSize, final UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;

        // The timeout goes to Selector.select(long), which throws for negative values; a zero
        // value there blocks until the selector is woken.
        if (parameters.getSelectTimeout() < 0) {
            throw new IllegalArgumentException("Blocking selector cannot use selectNow():" + parameters);
        }
    }

    @Override
    public BlockingUnifiedSelector createUnifiedSelector(String name) {
        return new BlockingUnifiedSelector(name, new ArrayBlockingQueue<>(taskQueueSize), parameters);
    }

    private static class BlockingUnifiedSelector extends AbstractUnifiedSelector<BlockingQueue<SelectorTask>> {
        private final BlockingQueue<SelectorTask> blockingQueue;

        BlockingUnifiedSelector(
            String name,
            BlockingQueue<SelectorTask> queue,
            UnifiedSelectorParameters parameters) {

            super(name, queue, parameters);
            // Keeps the queue it was given, so putRequest offers into the same instance that was
            // passed to super.
            blockingQueue = queue;
        }

        @Override
        protected void runProcessing(
            BlockingQueue<SelectorTask> queue,
            Selector selector,
            SelectedKeyProcessor keyProcessor,
            UnifiedSelectorParameters parameters) throws IOException {

            final long timeout = parameters.getSelectTimeout();

            while (true) {
                // Tasks run before each select, so a task queued while the selector is blocked is
                // handled on the next pass, at most one timeout later.
                processTasks(selector);

                if (selector.select(timeout) > 0) {
                    keyProcessor.handleKeys(selector);
                }
            }
        }

        @Override
        protected void putRequest(BlockingQueue<SelectorTask> queue, SelectorTask request)
            throws InterruptedException {

            // Keep offering the task while the selector is running
            while (isRunning()) {
                // Each offer waits up to one second for space. If the selector stops while the
                // queue stays full, the loop ends and the method returns without queuing the
                // request.
                if (blockingQueue.offer(request, 1, TimeUnit.SECONDS)) {
                    return;
                }
            }
        }
    }
}
