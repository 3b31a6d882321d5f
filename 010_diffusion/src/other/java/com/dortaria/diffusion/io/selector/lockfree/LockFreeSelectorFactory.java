package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.repackaged.jctools.queues.MessagePassingQueue;
import com.dortaria.repackaged.jctools.queues.MpscArrayQueue;

import java.io.IOException;
import java.nio.channels.Selector;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Factory for {@link UnifiedSelector unified selectors} that use lock free
 * implementations of the queues.
 */
@Immutable
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {
    /**
     * The default queue size for server blocking queue implementations.
     */
    public static final int SERVER_TASK_QUEUE_SIZE =
        ConfigurationUtils.getIntegerSystemProperty(
            UnifiedSelectorParameters.TASK_QUEUE_SIZE_PROPERTY, 1024 * 128);

    /**
     * The default queue size for client blocking queue implementations.
     */
    public static final int CLIENT_TASK_QUEUE_SIZE = ConfigurationUtils.getIntegerSystemProperty(
        UnifiedSelectorParameters.TASK_QUEUE_SIZE_PROPERTY,
            1024);

    private static final Logger LOG = I18nLogger.getLogger(LockFreeSelectorFactory.class);

    private final int taskQueueSize;

    private final UnifiedSelectorParameters parameters;

    /**
     * Create a new instance of {@link LockFreeSelectorFactory} with the default
     * client task queue size {@link #CLIENT_TASK_QUEUE_SIZE}.
     */
    public LockFreeSelectorFactory() {
        this(CLIENT_TASK_QUEUE_SIZE);
    }

    /**
     * Create a new instance of {@link LockFreeSelectorFactory} with the
     * specified queue size
     *
     * @param taskQueueSize the size of the queues used to transfer tasks between
     * threads.
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
        // If os.name is missing, it becomes "" and the non-Windows selectNow default applies.
        this(taskQueueSize, getDefaultSelectorParameters(ConfigurationUtils.getSystemProperty("os.name", "")));
    }

    /**
     * @param taskQueueSize the size of the queues used to transfer tasks between
     *                      threads.
     * @param parameters    the selector parameters
     */
    /* package */
    LockFreeSelectorFactory(int taskQueueSize, UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;
    }

    @Override
    public LockFreeUnifiedSelector createUnifiedSelector(String name) {
        // Each selector gets its own bounded queue with many producers and a single consumer. Only
        // the selector thread drains it.
        return new LockFreeUnifiedSelector(name, new MpscArrayQueue<>(taskQueueSize), parameters);
    }

    /**
     * Returns the default selector parameters based on the operating system.
     *
     * @param operatingSystemName the name of the operating system
     * @return the default selector parameters for the specific operating system
     */
    /* package */
    static UnifiedSelectorParameters getDefaultSelectorParameters(String operatingSystemName) {
        // Case-insensitive substring match, so for example "Windows 10" gets a 1 ms select
        // timeout.
        if (operatingSystemName.toLowerCase().contains("win")) {
            if (LOG.isInfoEnabled()) {
                LOG.info("LOCK_FREE_WINDOWS_DEFAULT_SELECT_TIMEOUT");
            }
            return  UnifiedSelectorParameters.selectTimeout(1);
        } else {
            return UnifiedSelectorParameters.SELECT_NOW;
        }
    }

    /**
     * Implementation of {@link UnifiedSelector} using a lock free task queue.
     */
    private static class LockFreeUnifiedSelector extends AbstractUnifiedSelector<MpscArrayQueue<SelectorTask>> {
        private static final BackOffIdleStrategy IDLE = new BackOffIdleStrategy();

        /**
         * Create a new instance of {@link LockFreeUnifiedSelector} with the
         * specified name and queue.
         *
         * @param name the name of the selector
         * @param tasks the task queue
         * @param parameters selector parameters
         */
        LockFreeUnifiedSelector(
            String name,
            MpscArrayQueue<SelectorTask> tasks,
            UnifiedSelectorParameters parameters) {
            super(name, tasks, parameters);
        }

        @Override
        protected void runProcessing(
            MpscArrayQueue<SelectorTask> queue,
            Selector selector,
            SelectedKeyProcessor keyProcessor,
            UnifiedSelectorParameters parameters) throws IOException {

            final long selectTimeout = parameters.getSelectTimeout();
            int idleCounter = 0;

            final MessagePassingQueue.Consumer<SelectorTask> processor = task -> processTask(selector, task);

            // There is no exit condition. The loop ends only when select, a task or key handling
            // throws.
            while (true) {
                // Queued tasks run before each select, so work submitted in between is not held up
                // behind a blocking select.
                final boolean processedTasks = queue.drain(processor) > 0;
                final int selectedKeysCount;
                if (selectTimeout < 0) {
                    selectedKeysCount = selector.selectNow();
                } else {
                    selectedKeysCount = selector.select(selectTimeout);
                }
                // The back-off counter resets whenever a key or task was handled. Back-off only
                // happens when nothing happened and wakeup is not used, which covers SELECT_NOW.
                // With wakeup, the blocking select does the waiting.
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
        protected void putRequest(
            MpscArrayQueue<SelectorTask> queue,
            SelectorTask task) {

            int idleCounter = 0;
            // offer fails while the queue is full. The producer backs off and retries until there
            // is room. If the selector stops running, the task is not queued.
            while (isRunning() && !queue.offer(task)) {
                idleCounter = IDLE.idle(idleCounter);
            }
        }
    }
}
