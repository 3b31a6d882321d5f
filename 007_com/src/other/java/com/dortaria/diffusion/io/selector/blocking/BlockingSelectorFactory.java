package com.dortaria.diffusion.io.selector.blocking;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * A {@link UnifiedSelectorFactory} that creates
 * {@link BlockingUnifiedSelector}s.
 *
 */
@Immutable
public final class BlockingSelectorFactory implements UnifiedSelectorFactory {
    /**
     * The size of the task queue used by the unified selector blocking
     * on the {@link Selector#select()} call. This is set via a system property.
     * <p>
     * The value takes effect only on start up and cannot be changed at runtime.
     * <p>
     * Default: <pre>1024</pre>.
     */
    public static final int TASK_QUEUE_SIZE = ConfigurationUtils.getIntegerSystemProperty
        (
            "diffusion.selector.task.queue.size", 1024
        );

    private final int taskQueueSize;
    private final UnifiedSelectorParameters parameters;

    /**
     * Create a instance using {@linkplain #TASK_QUEUE_SIZE}.
     */
    public BlockingSelectorFactory() {
        // The select timeout is passed directly to Selector.select(long), so 1000 bounds each wait
        // at one second.
        this(TASK_QUEUE_SIZE, UnifiedSelectorParameters.selectTimeout(1000));
    }

    /**
     * Create an instance using the provided task queue size.
     *
     * @param taskQueueSize the capacity of the task queue
     * @param parameters the selector parameters
     */
    BlockingSelectorFactory(final int taskQueueSize, final UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;

        // Zero is allowed: select(0) blocks until a key is selected or the selector is woken.
        if (parameters.getSelectTimeout() < 0) {
            throw new IllegalArgumentException("Blocking selector cannot use selectNow():" + parameters);
        }
    }

    @Override
    public BlockingUnifiedSelector createUnifiedSelector(final String name) {
        // Each selector gets its own bounded queue. A size below 1 makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        return new BlockingUnifiedSelector(name, new ArrayBlockingQueue<>(taskQueueSize), parameters);
    }

    private static class BlockingUnifiedSelector extends AbstractUnifiedSelector<BlockingQueue<SelectorTask>> {
        private final BlockingQueue<SelectorTask> blockingQueue;

        /**
         * Create the {@link BlockingUnifiedSelector}.
         *
         * @param name              The name of this {@link Thread}.
         */
        BlockingUnifiedSelector(final String name, final BlockingQueue<SelectorTask> queue, final UnifiedSelectorParameters parameters) {
            super(name, queue, parameters);
            blockingQueue = queue;
        }

        /**
         * Run characteristics for the {@link Thread}.
         *
         * @param queue The queue of tasks.
         * @param selector The selector from which to retrieve channels and
         *                 set interest operations.
         * @param keyProcessor The {@link SelectedKeyProcessor} function to
         *                     apply to the keys.
         *
         * @throws IOException If an IO error occurs during {@link Selector#select()}
         */
        @Override
        protected void runProcessing(
            final BlockingQueue<SelectorTask> queue,
            final Selector selector,
            final SelectedKeyProcessor keyProcessor,
            UnifiedSelectorParameters parameters
            ) throws IOException {

            final long timeout = parameters.getSelectTimeout();

            // Interrupting the thread ends the loop. An interrupt during select also makes it
            // return early.
            while (! Thread.currentThread().isInterrupted()) {
                // Queued tasks run before each wait. A task queued during a select waits until the
                // select returns through a timeout, a wakeup or a selected key.
                processTasks(selector);

                // A zero result (timeout or wakeup) skips key handling, including the zeroSize
                // reset of the optimised set.
                if (selector.select(timeout) > 0) {
                    keyProcessor.handleKeys(selector);
                }
            }
        }

        /**
         * Put a request onto the blocking queue. Retries until
         * successful or the selector is no longer running.
         *
         * @param blockingQueue The queue to put the request onto.
         * @param item The request to put onto the queue.
         */
        @Override protected void
        putRequest(
            final BlockingQueue<SelectorTask> blockingQueue,
            final SelectorTask item
        ) throws InterruptedException {
            while (isRunning()) {
                // A timed offer is used instead of put so isRunning is rechecked every second. If
                // the selector stops first, the item is dropped without an error.
                if (this.blockingQueue.offer(item, 1, TimeUnit.SECONDS)) {
                    return;
                }
            }
        }
    }
}
