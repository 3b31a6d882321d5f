package com.dortaria.diffusion.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadPool;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The main listener base class that manages a collection of notifiers for the
 * specific listeners.
 * <p>
 * Each event listener can be associated with a given notification mask that
 * works in conjunction with similar masks in the event objects to control which
 * event notifications are notified.
 */
public class EventListeners {
    /*
     * A collection of the listeners associated with the event notifier
     */
    private LinkedHashMap<EventListener, EventNotifier> theListeners;

    public EventListeners() {
        theListeners = new LinkedHashMap<EventListener, EventNotifier>();
    }

    /**
     * Adds a new listener to the list of known listeners.
     * 
     * @param listener
     *            the listener to be added.
     * @param threadPool
     *            the thread pool to be used for notification.
     * @param notificationMask
     *            the mask that controls when an event is notified to the given
     *            listener.
     */
    public final synchronized void addListener(EventListener listener, ThreadPool threadPool, int notificationMask) {
        // A null listener is ignored without error.
        if (listener != null) {
            // Re-adding a listener closes its old notifier first, so each listener has at most one
            // notifier; the new pool and mask replace the old ones.
            removeListener(listener);

            EventNotifier notifier;
            // Without a pool, each listener gets its own dispatch thread.
            if (threadPool == null) {
                notifier = new SingleThreadedEventNotifier(listener);
            } else {
                notifier = new PooledEventNotifier(listener, threadPool);
            }

            // The mask is set and the notifier started before it is put in the map. notify copies
            // the map under the same lock, so it never reaches an unstarted notifier.
            notifier.setNotificationMask(notificationMask);
            notifier.start();
            theListeners.put(listener, notifier);
        }
    }

    /**
     * Like the definition above but does not set the notification mask thus
     * allowing all messages to be notified.
     * 
     * @param listener
     *            the listener to be added.
     * @param threadPool
     *            the thread pool to be used for notification.
     */
    public final synchronized void addListener(EventListener listener, ThreadPool threadPool) {
        // -1 has every bit set, so any event with a nonzero mask is selected.
        addListener(listener, threadPool, -1);
    }

    /**
     * Adjust the notification mask associated with the given listener
     * 
     * @param listener
     *            the listener to be modified.
     * @param notificationMask
     *            the notification mask to be associated with the listener.
     * @throws APIException
     */
    public final synchronized void setListenerNotificationMask(EventListener listener, int notificationMask) throws APIException {
        EventNotifier notifier = theListeners.get(listener);
        // An unknown listener is an error here rather than being added.
        if (notifier == null) {
            throw new APIException("Event listener " + listener + " is not known");
        }
        notifier.setNotificationMask(notificationMask);
    }

    /**
     * Removes the given listener.
     * 
     * @param listener
     *            to be removed.
     */
    public final synchronized boolean removeListener(EventListener listener) {
        if (listener != null) {
            // The notifier is closed once it is out of the map. The result is true only if the
            // listener was present.
            EventNotifier notifier = theListeners.remove(listener);
            if (notifier != null) {
                notifier.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 'true' if the given listener is in the collection.
     */
    public boolean hasListener(EventListener listener) {
        return theListeners.containsKey(listener);
    }

    /**
     * Returns 'true' if there are any listeners of any kind associated with
     * this collection.
     * 
     * @return true if has listeners.
     */
    public final boolean hasListeners() {
        return !theListeners.isEmpty();
    }

    /**
     * Notifies each of the listeners within the collection. If there are no
     * listeners then this method does nothing.
     * 
     * @param event
     *            to be notified
     */
    public final boolean notify(Event event) {
        // An empty collection returns false without taking the lock.
        if (!theListeners.isEmpty()) {
            List<EventNotifier> listeners;
            synchronized (this) {
                // Snapshot under the lock, then deliver without it. Listeners that add or remove
                // listeners during delivery do not disturb the iteration, and synchronous events
                // do not run while the lock is held.
                listeners = new ArrayList<EventNotifier>(theListeners.values());
            }
            for (EventNotifier notifier : listeners) {
                notifier.notify(event);
            }
            // True whenever listeners existed, even if no notifier selected or accepted the event.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the collection and each of the notifiers contained with it.
     */
    public final synchronized void close() {
        // We have to clone the list of listener first in order to remove them
        // from the list. We can't remove from the list whilst we're iterating
        // over it directly
        List<EventListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<EventListener>(theListeners.keySet());
        }
        for (EventListener listener : listeners) {
            // Each removal also closes that listener's notifier.
            removeListener(listener);
        }
    }
}
