package com.dortaria.diffusion.events;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.EventListener;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This threaded notifier maintains its own thread and event queue that is
 * used to asynchronously notify events. The dispatcher only dispatches one
 * event at a time. Events generated from the dispatch thread are queued and
 * dispatched after the current event has been completed.
 */
final class SingleThreadedEventNotifier extends EventNotifier implements RunnableTask {
    private static final Logger LOG = LoggerFactory.getLogger(SingleThreadedEventNotifier.class);

    // The queue of events being notified
    private BlockingQueue<Event> theEventQueue;

    // A boolean latch to start and stop the thread
    private volatile boolean thisIsRunning;

    /*
     * This type of notifier creates its own queue and maintains its own thread
     * used to dispatch the events.
     */
    SingleThreadedEventNotifier(EventListener listener) {
        super(listener);
        theEventQueue = new LinkedBlockingQueue<Event>();
        thisIsRunning = false;
    }

    @Override
    synchronized void start() {
        // Start is idempotent, so a second call never creates a second dispatch thread.
        if (thisIsRunning) {
            // It already started
            return;
        }
        thisIsRunning = true;
        // The thread is named by toString, so its name identifies the listener.
        ThreadService.newThread(this, toString(), Thread.NORM_PRIORITY, true).start();
    }

    @Override
    boolean asyncNotify(Event event) {
        if (thisIsRunning) {
            // The queue is unbounded, so offer never blocks or refuses an event.
            theEventQueue.offer(event);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Started '{}':", this);
        }
        while (thisIsRunning) {
            try {
                Event event;
                // The timed poll lets the thread notice close within about a second when idle.
                // Events queued before close are still delivered, because the thread stops only
                // after the queue stays empty for a whole poll.
                while ((event = theEventQueue.poll(1000, TimeUnit.MILLISECONDS)) != null) {
                    try {
                        event.execute(getListener());
                    } catch (Throwable t) {
                        // A misbehaving listener must not stop the dispatch
                        // of further events.
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(I18nUtils.getText("EVENTS_EVENT_METHOD_EXCEPTION"), event.getEventMethodName(), getListener(), t);
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        // Any events still queued once the loop ends are dropped.
        theEventQueue.clear();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Closed '{}':", this);
        }
    }

    /*
     * Called when the event notifier is being closed
     */
    @Override
    void close() {
        // The dispatch thread exits after its next empty poll.
        thisIsRunning = false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Single Threaded Event Notifier for ");
        sb.append(getListener());
        return sb.toString();
    }
}
