package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.util.concurrent.BackOffIdleStrategy;
import com.dortaria.diffusion.util.concurrent.IdleStrategy;
import com.dortaria.diffusion.util.queues.BatchProcessor;
import com.dortaria.diffusion.util.queues.MPSCArrayQueue;

/**
 * Asynchronous logging service. Based on a MPSC Array queue.
 */
class AsyncLoggingService implements Runnable {

    /**
     * Shared by every producer thread that spins in log; run() keeps its own instance, so the
     * logging thread's back-off is separate from the producers'.
     */
    private static final IdleStrategy WAIT_FOR_LOG = new BackOffIdleStrategy();

    private final MPSCArrayQueue<LogCommand> theLogQueue;
    /**
     * Volatile so that the write in halt() is seen by the logging thread when it next checks the
     * loop condition.
     */
    private volatile boolean thisKeepsRunning = true;

    private Thread theLoggingThread;

    private final BatchProcessor<LogCommand> theLoggingProcessor = new BatchProcessor<LogCommand>() {
        @Override
        public void onEvent(LogCommand logCommand, boolean endOfBatch) {
            // Runs on the logging thread, so commands are executed in the order the queue hands
            // them out.
            logCommand.run();
        }
    };


    /**
     * Constructor.
     */
    public AsyncLoggingService() {
        final int logQueueSize = ConfigManager.getConfig().getLogging().getLoggingQueueSize();
        theLogQueue = new MPSCArrayQueue<LogCommand>(logQueueSize);
    }


    /**
     * Is the logging service queue empty.
     *
     * @return true if queue is empty
     */
    public boolean isLoggingServiceEmpty() {
        if (theLogQueue != null) {
            return theLogQueue.isEmpty();
        }
        return true;
    }


    /** {@inheritDoc} */
    @Override
    public void run() {
        final BackOffIdleStrategy idleStrategy = new BackOffIdleStrategy();
        while (thisKeepsRunning) {
            // The running flag is checked again each time this call returns.
            theLogQueue.loop(1, theLoggingProcessor, idleStrategy);
        }
    }


    /**
     * Halt the logging service.
     * 
     * @throws InterruptedException
     *             if interrupted while waiting for the logging thread.
     */
    public synchronized void halt() throws InterruptedException {
        // Cleared before the no-op is queued, so once the loop call returns the thread sees false
        // and exits.
        thisKeepsRunning = false;

        // offer a noop to kick the queue loop over; a full queue keeps the loop busy without it.
        theLogQueue.offer(LogCommand.NO_OP);

        // Interrupt as well as the no-op, then wait for the thread to finish; a null field
        // afterwards lets start() run again.
        theLoggingThread.interrupt();
        theLoggingThread.join();
        theLoggingThread = null;
    }


    /**
     * Start the logging service.
     */
    public synchronized void start() {
        if (theLoggingThread != null) {
            throw new IllegalStateException("Already started...");
        }

        // Reset so that a service halted earlier can be restarted.
        thisKeepsRunning = true;
        theLoggingThread = ThreadService.newThread(this, "Diffusion Logging Thread", Thread.NORM_PRIORITY, false);
        theLoggingThread.start();
    }


    /**
     * Adds a log command, spinning until the queue accepts it.
     *
     * @param logCommand the command.
     */
    void log(LogCommand logCommand) {
        // Never drops a command: while the queue is full the caller keeps retrying and backing
        // off, with no timeout.
        if (!theLogQueue.offer(logCommand)) {
            int counter = 0;
            while (!theLogQueue.offer(logCommand)) {
                counter = WAIT_FOR_LOG.idle(counter);
            }

        }
    }
}
