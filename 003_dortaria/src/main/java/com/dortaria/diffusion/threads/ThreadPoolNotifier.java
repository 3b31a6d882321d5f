package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.logs.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to notify the user when the queue reaches a set threshold or when a
 * pool has rejected a task.
 */
public class ThreadPoolNotifier implements RunnableTask {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolNotifier.class);

    /**
     * Describes the type of event to be notified.
     */
    enum Type {
        QUEUE_LOWER_THRESHOLD, QUEUE_UPPER_THRESHOLD, EXECUTION_REJECTED
    }

    private final ThreadPool thePool;
    private final Type theType;
    private final ThreadPoolNotificationHandler theHandler;

    /**
     * Construct a notifier for the given pool, notification type and handler.
     * 
     * @param pool
     *            the pool that generated the notification.
     * @param type
     *            the type of notification.
     * @param handler
     *            the handler handling the notification.
     */
    public ThreadPoolNotifier(ThreadPool pool, Type type, ThreadPoolNotificationHandler handler) {
        thePool = pool;
        theType = type;
        theHandler = handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Throwable is caught so that a failing handler is logged and never escapes run().
        try {
            if (theType == Type.QUEUE_LOWER_THRESHOLD) {
                theHandler.queueLowerThresholdReached(thePool);
            } else if (theType == Type.QUEUE_UPPER_THRESHOLD) {
                theHandler.queueUpperThresholdReached(thePool);
            } else if (theType == Type.EXECUTION_REJECTED) {
                theHandler.rejectedExecution(thePool);
            } else {
                // Reached only by a Type value with no branch above. Such a notification is
                // dropped, with just a trace message.
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Unknown notification type '{}'", theType);
                }
            }
        } catch (final Throwable t) {
            if (LOG.isWarnEnabled()) {
                // The throwable is the last argument, so SLF4J logs it as the exception with its
                // stack trace rather than as a message parameter.
                LOG.warn(I18nUtils.getText("THREADS_POOL_NOTIFICATION_FAILED"), thePool, theType, theHandler, t);
            }
        }
    }
}
