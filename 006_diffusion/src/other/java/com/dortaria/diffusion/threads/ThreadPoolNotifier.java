/*
 * Carries one notification about a thread pool to its ThreadPoolNotificationHandler as a task of
 * its own, apart from the code that detected the event; FastThreadPool schedules these with zero
 * delay. The pool, type and handler are fixed at construction. run dispatches on the type to the
 * matching handler method and logs any failure rather than propagating it.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that holds a threshold notification for a thread pool.
 */
public class ThreadPoolNotifier
    implements
        RunnableTask {

    /**
     * The logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(ThreadPoolNotifier.class);

    /**
     * Notification types.
     */
    static enum
        Type {
        /**
         * FastThreadPool sends this when the queue drains to the lower threshold after an upper
         * notification.
         */
        QUEUE_LOWER_THRESHOLD,
        /**
         * Sent once when the queue reaches the upper threshold, until the lower notification
         * re-arms it.
         */
        QUEUE_UPPER_THRESHOLD,
        /**
         * FastThreadPool schedules one of these for each rejected task.
         */
        EXECUTION_REJECTED
    }

    /**
     * The thread pool.
     */
    private final ThreadPool
        thePool;

    /**
     * Type of notification.
     */
    private final Type
        theType;

    /**
     * The handler.
     */
    private final
        ThreadPoolNotificationHandler
            theHandler;

    /**
     * Constructor.
     *
     * @param pool
     *        The pool to notify about
     * @param type
     *        Notification type
     * @param handler
     *        Handler to call
     */
    public ThreadPoolNotifier(
                              ThreadPool
                                  pool,
                              Type
                                  type,
                              ThreadPoolNotificationHandler
                                  handler) {
        thePool = pool;
        theType = type;
        theHandler = handler;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.threads.RunnableTask#run()
     */
    @Override
    public void run() {
        // Any Throwable from the handler is caught and logged at warn with the pool, type and
        // handler, so it does not propagate to whatever runs this task.
        try {
            if(theType == Type.QUEUE_LOWER_THRESHOLD) {
                theHandler.queueLowerThresholdReached(thePool);
            } else if(theType == Type.QUEUE_UPPER_THRESHOLD) {
                theHandler.queueUpperThresholdReached(thePool);
            } else if(theType == Type.EXECUTION_REJECTED) {
                theHandler.rejectedExecution(thePool);
            } else {
                // Reached only when theType is null, since each of the three constants has a
                // branch; that case is logged at trace level only.
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Unknown notification type '{}'", theType);
                }
            }
        } catch(Throwable t) {
            if(LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("THREADS_POOL_NOTIFICATION_FAILED"),
                    thePool, theType, theHandler, t);
            }
        }
    }
}
