package com.dortaria.diffusion.events;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A notifier that used to asynchronously notify events to a nominated
 * listener. The final task of the notifier is to ensure that any exception
 * thrown as a result of asynch event dispatch is caught and not allowed to
 * propagate to the originator of the event.
 */
final class PooledEventNotifier extends EventNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(PooledEventNotifier.class);

    /*
     * The threadpool used to dispatch the events asynchronously.
     */
    private ThreadPool theThreadPool;

    /**
     * Construct this notifier to use the nominated pool for notification.
     * 
     * @param threadPool
     */
    PooledEventNotifier(EventListener listener, ThreadPool threadPool) {
        super(listener);
        theThreadPool = threadPool;
    }

    @Override
    void start() {
        // Nothing to start; the pool is supplied from outside and only logging happens here.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Started '{}':", this);
        }
    }

    /*
     * Submit the event to the thread pool for execution
     */
    @Override
    boolean asyncNotify(Event event) {
        try {
            // Each event is submitted as its own task.
            theThreadPool.execute(new EventExecutor(event));
            return true;
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("EVENTS_UNABLE_TO_SUBMIT_EVENT"), event, theThreadPool, ex);
            }
        }
        return false;
    }

    /*
     * Called when the event notifier is being closed
     */
    @Override
    void close() {
        // Only logs. Tasks already submitted to the pool still run after close.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closed '{}':", this);
        }
    }

    /*
     * A runnable task used to execute the give an event notification outside of
     * the normal event notification thread.
     */
    private class EventExecutor implements RunnableTask {
        /*
         * The event being executed
         */
        private Event theEvent;

        /**
         * The event executor to run the event on an independent thread.
         * 
         * @param event
         */
        EventExecutor(Event event) {
            theEvent = event;
        }

        @Override
        public void run() {
            // Exceptions from the listener are caught and logged here so that
            // they do not propagate to the thread pool.
            try {
                theEvent.execute(getListener());
            } catch (Throwable ex) {
                if (LOG.isWarnEnabled()) {
                    // The method name and listener are logged so the failing handler can be
                    // identified.
                    LOG.warn(I18nUtils.getText("EVENTS_EVENT_METHOD_EXCEPTION"), theEvent.getEventMethodName(), getListener(), ex);
                }
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Pooled Event Notifier for ");
        // Used in log messages for start, close and submission failures.
        sb.append(getListener()).append(" using ").append(theThreadPool);
        return sb.toString();
    }
}
