package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.lockfree.queues.BackOffIdleStrategy;
import com.dortaria.diffusion.lockfree.queues.BatchProcessor;
import com.dortaria.diffusion.lockfree.queues.IdleStrategy;
import com.dortaria.diffusion.lockfree.queues.ManyToOneConcurrentArrayQueue;

/**
 * The LoggingService class is used to provide support for logging.
 * 
 */
class AsyncLoggingService implements Runnable {

    /**
     * One instance can be shared by every producer thread because the strategy holds no state;
     * each caller keeps its own counter.
     */
    private static final IdleStrategy WAIT_FOR_LOG = new BackOffIdleStrategy();

    private final ManyToOneConcurrentArrayQueue<LogCommand> theLogQueue;

    /**
     * Flag to keep thread running
     */
    private volatile boolean thisKeepsRunning = true;

    /**
     * The logging thread
     */
    private Thread theLoggingThread;

    /**
     * Batch processor for the logging service
     */
    private final BatchProcessor<LogCommand> theLoggingProcessor =
            new BatchProcessor<LogCommand>() {
                @Override
                public void onEvent(
                        final LogCommand aLogCommand, boolean anEndOfBatch) {
                    // Commands run on the logging thread in queue order. The end-of-batch flag is
                    // not used.
                    aLogCommand.run();
                }
            };


    public AsyncLoggingService() {
        final int logQueueSize =
                ConfigManager.getConfig().getLogging().getLoggingQueueSize();
        theLogQueue = new ManyToOneConcurrentArrayQueue<LogCommand>(logQueueSize);
    }


    public Boolean isLoggingServiceEmpty() {
        if (theLogQueue != null) {
            return theLogQueue.isEmpty();
        }
        return true;
    }


    @Override
    public void run() {
        
        // A fresh strategy for each run of the consumer thread.
        final BackOffIdleStrategy idleStrategy = new BackOffIdleStrategy();
        
        while (thisKeepsRunning) {
            theLogQueue.loop(1l, theLoggingProcessor, idleStrategy);
        }
    }


    /**
     * Stop the logging service.
     */
    public synchronized void halt() throws InterruptedException {
        // The flag is cleared before the wake-up so that, when the consumer returns from loop, it
        // sees false and leaves run.
        thisKeepsRunning = false;
        // Try to wake the loop; if the queue is full the consumer is busy and needs no wake-up
        theLogQueue.offer(LogCommand.NO_OP);
        // Interrupting ends a parkNanos early, so the consumer does not sleep out a long back-off.
        theLoggingThread.interrupt();
        // The thread reference is cleared only after the old thread has ended, so start() cannot
        // create a second consumer while the first is still running.
        theLoggingThread.join();
        theLoggingThread = null;
    }


    /**
     * Start the service after a call to {@code halt()} which stopped it.
     * 
     * @throws IllegalStateException
     *             if already started (and not halted)
     */
    public synchronized void start() {
        // The thread reference is non-null from start() until halt() completes.
        if (theLoggingThread != null) {
            throw new IllegalStateException("Already started...");
        }
        thisKeepsRunning = true;
        theLoggingThread = ThreadService.newThread(
                this, "Diffusion Logging Thread", 5 /* normal priority */,
                false /* not daemon */);
        theLoggingThread.start();
    }


    /**
     * Log a log command.
     * <p>
     * This call may block if the queue is full and must wait for the consumer
     * to make space available.
     * 
     * @param aLogCommand
     *            the logging action to enqueue
     */
    void log(LogCommand aLogCommand) {
        // The first offer is tried on its own so the common case, where there is space, skips the
        // back-off set-up.
        if (!theLogQueue.offer(aLogCommand)) {
            int state = 0;
            // This never gives up. It spins, then yields, then parks with growing pauses until the
            // consumer frees a slot.
            while (!theLogQueue.offer(aLogCommand)) {
                state = WAIT_FOR_LOG.idle(state);
            }
        }

    }
}
