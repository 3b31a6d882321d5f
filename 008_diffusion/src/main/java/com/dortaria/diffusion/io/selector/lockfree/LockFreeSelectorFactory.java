/*
 * Builds selectors that each run one loop: run queued tasks, select, handle ready keys, and back
 * off when there was no work. Other threads hand tasks in through a bounded multi-producer,
 * single-consumer array queue, one per selector. When that queue is full, the sender spins, yields
 * or parks until the task fits. Both size constants read the same property, so setting it changes
 * both defaults.
 */
package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.MpscArrayQueue;

import java.io.IOException;
import java.nio.channels.Selector;

import net.jcip.annotations.Immutable;

/**
 * A lock-free selector factory.
 *
 */
@Immutable
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {
    /**
     * The maximum number of outstanding operations before backpressure is
     * applied to the server sending thread.
     */
    public static final int SERVER_TASK_QUEUE_SIZE = ConfigurationUtils
        .getIntegerSystemProperty("diffusion.selector.task.queue.size",
            1 << 17);

    /**
     * The maximum number of outstanding operations before backpressure is
     * applied to the client sending thread.
     */
    public static final int CLIENT_TASK_QUEUE_SIZE = ConfigurationUtils
        .getIntegerSystemProperty("diffusion.selector.task.queue.size",
            1 << 10);

    /**
     * Capacity of each selector's task queue; past this many pending tasks, senders block in
     * putRequest.
     */
    private final int taskQueueSize;
    private final UnifiedSelectorParameters parameters;

    /**
     * Constructor.
     */
    public LockFreeSelectorFactory() {
        // Without the property set, this is 1 << 10 = 1024 slots.
        this(CLIENT_TASK_QUEUE_SIZE);
    }

    /**
     * Constructor.
     *
     * @param taskQueueSize
     *      The size of the task queue.
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
        this(taskQueueSize, UnifiedSelectorParameters.SELECT_NOW);
    }

    LockFreeSelectorFactory(
        int taskQueueSize,
        UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;
    }

    @Override
    public LockFreeUnifiedSelector createUnifiedSelector(String name) {
        return new LockFreeUnifiedSelector(
            name,
            new MpscArrayQueue<>(taskQueueSize),
            parameters);
    }

    private static class LockFreeUnifiedSelector extends AbstractUnifiedSelector<MpscArrayQueue<SelectorTask>> {
        /**
         * Shared by every selector and sender of this class; callers keep their own counter in a
         * local, so the strategy holds no per-thread state.
         */
        private static final BackOffIdleStrategy IDLE = new BackOffIdleStrategy();

        LockFreeUnifiedSelector(String name,
            MpscArrayQueue<SelectorTask> queue,
            UnifiedSelectorParameters parameters) {
            super(name, queue, parameters);
        }

        @Override
        protected void runProcessing(
            MpscArrayQueue<SelectorTask> queue,
            Selector selector,
            SelectedKeyProcessor keyProcessor,
            UnifiedSelectorParameters parameters) throws IOException {
            final long selectTimeout = parameters.getSelectTimeout();

            int idleCounter = 0;
            // Built once, outside the loop, so each pass reuses the same consumer.
            final MessagePassingQueue.Consumer<SelectorTask> processor = task -> processTask(selector, task);

            while (!Thread.currentThread().isInterrupted()) {
                // drain runs the tasks on this selector thread; a count above zero marks the pass
                // as busy.
                final boolean processedTasks = queue.drain(processor) > 0;

                int selectedKeysCount;
                // A negative timeout chooses the non-blocking selectNow.
                if (selectTimeout < 0) {
                    selectedKeysCount = selector.selectNow();
                } else {
                    selectedKeysCount = selector.select(selectTimeout);
                }

                // Any ready keys or tasks reset the back-off; idle passes back off only when
                // wakeup is not used. With default thresholds, counters 0 to 499 yield, and
                // counter 1000 parks min(5 ms, 100 µs × 2) = 200 µs.
                if (selectedKeysCount > 0) {
                    keyProcessor.handleKeys(selector);
                    idleCounter = 0;
                } else if (processedTasks) {
                    idleCounter = 0;
                } else if (!parameters.useWakeup()) {
                    idleCounter = IDLE.idle(idleCounter);
                }
            }
        }

        @Override
        protected void putRequest(MpscArrayQueue<SelectorTask> queue, SelectorTask task) {
            int idleCounter = 0;
            // The task is retried until offer succeeds; if isRunning turns false first, the loop
            // ends without queuing it.
            while (isRunning() && !queue.offer(task)) {
                idleCounter = IDLE.idle(idleCounter);
            }
        }
    }
}
