package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.publisher.events.ClientEvent;
import com.dortaria.diffusion.queues.NotifyingQueue;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * This object notifies client listeners of events.  Rather than notifying
 * each event separately the events are queued and a thread performs
 * the notification at a later point in time (but in order).
 * <p>
 * The thread is started when the first ClientListener is
 * added and terminated when the last ClientListener is removed.
 */
public final class ClientEventNotifier
    implements RunnableTask {

    /**
     * The Publisher whose client listeners are notified.
     */
    private BasePublisher thePublisher;

    /**
     * The set of listeners to notify at client events.
     */
    private Set<ClientListener> theListeners
        = new LinkedHashSet<ClientListener>();

    /**
     * A queue of events to be sent.
     */
    private NotifyingQueue<ClientEvent> theEventQueue
        = new NotifyingQueue<ClientEvent>();

    /**
     * Is the thread still running?
     */
    private boolean thisIsRunning = false;

    /**
     * Constructor for an object that can be used to notify the set of
     * registered ClientListeners of a client event.
     *
     * @param thePublisher publisher that this object resides on.
     * A reference to this object needs to be passed in to allow logging to
     * take place using the right id.
     * @throws DiffusionException if anything goes wrong.
     */
    public
        ClientEventNotifier( final BasePublisher thePublisher )
                throws DiffusionException {
        this.thePublisher = thePublisher;
    }

    /**
     * This method starts up a thread to monitor events for processing.
     * @throws DiffusionException if the thread associated to the
     * object could not be started.
     */
    public synchronized void start() throws DiffusionException {
        // Starting twice creates only one thread. The thread name carries the publisher ID.
        if (!thisIsRunning) {
            // Set before the thread starts so that run does not exit at once.
            thisIsRunning = true;
            // Create and start the thread
            Thread theThread
                = ThreadService.newThread(
                this,
                "Event Notifier("+thePublisher.getPublisherID()+")",
                Thread.NORM_PRIORITY,
                true);
            theThread.start();
        }
    }

    /**
     * Add the ClientListener to the set being notified of the current
     * event.
     * @param theListener ClientListener to be notified.
     */
    synchronized void addListener(final ClientListener theListener) {
        // LinkedHashSet keeps listeners in registration order and ignores a duplicate add.
        theListeners.add(theListener);
    }

    /**
     * Remove the ClientListener from the set being notified.
     * @param theListener ClientListener not wishing to be notified.
     */
    synchronized void removeListener(final ClientListener theListener) {
        theListeners.remove(theListener);
    }

    /**
     * Does this object still have listeners?
     * @return true if there are any listeners. False otherwise.
     */
    boolean hasListeners() {
        return !theListeners.isEmpty();
    }

    /**
     * Queue the event for notification to all the ClientListeners.
     * @param theEvent The current client event.
     */
    public void notify( final ClientEvent theEvent ) {
        // Events offered before start or after close are dropped.
        if (thisIsRunning) {
            theEventQueue.offer(theEvent);
        }
    }

    /**
     * This thread performs the event notification.
     * <p>It currently has a one second timer and it gets each list of
     * listeners and notifies them of the events gathered in that time.
     */
    @Override
    public void run() {
        Logs.getLogger().fine(
            "Starting " + this);

        while (thisIsRunning) {
            synchronized (theEventQueue) {
                try {
                    // Wakes at least once a second, or sooner when close notifies the queue's
                    // monitor. An interrupt is ignored and the loop just re-checks thisIsRunning.
                    theEventQueue.wait(1000);  // every one second
                } catch (InterruptedException ex) {
                }
            }

            // Take the queued events
            ClientEvent theEvent;

            // Events drain in queue order and each goes to every listener in registration order.
            // One listener's exception is logged and the rest still get the event.
            while ((theEvent=theEventQueue.poll())!=null) {
                // Get the set of listeners to notify
                Set<ClientListener> theCurrentListeners;
                synchronized (this) {
                    theCurrentListeners
                        = new LinkedHashSet<ClientListener>(theListeners);
                }
                for (ClientListener theListener : theCurrentListeners) {
                    try {
                        theEvent.execute(theListener);
                    } catch(Throwable ex) {
                        thePublisher.getLogger()
                            .warning(
                                "Exception in '"
                                +theEvent.getEventMethodName()
                                +"' of ClientListener "
                                +theListener,
                                ex
                            );
                    }
                }
                // If the removal event is executed tidy up and exit.
                if (theEvent.isRemovalEvent()) {
                    // After a removal event the queue is still drained before the outer loop ends,
                    // but no new events are accepted.
                    close();
                }
            }
        }
        // Anything left when the loop ends is discarded, not delivered.
        theEventQueue.clear();

        Logs.getLogger().fine(
            "Closing " + this);
    }

    /**
     * Stop the notifier and allow it to be garbage collected.
     */
    void close() {
        // The flag is cleared first so notify stops queueing. The monitor is then notified so run
        // wakes without waiting out its one second timeout. This is Object.notify on the queue,
        // not this class's notify(ClientEvent).
        thisIsRunning = false;
            synchronized (theEventQueue) {
                 theEventQueue.notify();
            }
    }
}
