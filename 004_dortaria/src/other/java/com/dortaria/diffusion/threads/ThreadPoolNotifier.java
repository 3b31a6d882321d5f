package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * A task that delivers a thread pool notification to a handler.
 * 
 */
public class ThreadPoolNotifier implements RunnableTask {
    // Enumeration of notifiers.
    // 
    enum Type {
        QUEUE_LOWER_THRESHOLD, QUEUE_UPPER_THRESHOLD, EXECUTION_REJECTED
    }
    // 
    // Private fields.
    //
    // Used to handle warnings on a failure.
    // 
    private static final Logger LOG = I18nLogger.getLogger(ThreadPoolNotifier.class);

    private final ThreadPool thePool;
    private final Type theType;
    private final ThreadPoolNotificationHandler theHandler;

    // 
    // Constructor.
    // 
    /**
     * Construct a notifier for the given pool with the specified condition.
     */
    public ThreadPoolNotifier(
        ThreadPool pool,
        Type type,
        ThreadPoolNotificationHandler handler) {
        thePool = pool;
        theType = type;
        theHandler = handler;
    }

    // 
    // Runnable methods.
    // 
    /**
     * Perform the notification.
     */
    public void run() {
        // The handler runs on the ThreadService thread. Its failures are logged here rather than
        // reported to the pool.
        try {
            if (theType == Type.QUEUE_LOWER_THRESHOLD) {
                theHandler.queueLowerThresholdReached(thePool);
            }
            else if (theType == Type.QUEUE_UPPER_THRESHOLD) {
                theHandler.queueUpperThresholdReached(thePool);
            }
            else if (theType == Type.EXECUTION_REJECTED) {
                theHandler.rejectedExecution(thePool);
            }
            else {
                // Reached only if a type is added without a matching branch above.
                LOG.trace(
                    "Unknown notification type '{}'",
                    theType);
            }
        }
        catch (Throwable t) {
            LOG.warn(
                "THREADS_POOL_NOTIFICATION_FAILED",
                thePool,
                theType,
                theHandler,
                t);
            // Exceptions are swallowed after logging, while Errors are rethrown. The rethrow
            // compiles with no throws clause only because the try block throws no checked
            // exceptions.
            if (!(t instanceof Exception)) {
                // Rethrow as its not a normal exception
                throw t;
            }
        }
    }

}
