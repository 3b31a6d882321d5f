package com.dortaria.diffusion.events;

import java.util.EventListener;

/**
 * The internal notifier component that takes care of the task of
 * asynchronously notifying events.
 */
abstract class EventNotifier {
    /*
     * The listener associated with this notifier.
     */
    private EventListener theListener;

    /*
     * Controls the types of event to which the notifier will respond.
     */
    private int theNotificationMask = -1;

    /**
     * Construct this notifier for the given listener.
     * 
     * @param listener
     */
    EventNotifier(EventListener listener) {
        theListener = listener;
    }

    final EventListener getListener() {
        return theListener;
    }

    final int getNotificationMask() {
        return theNotificationMask;
    }

    final void setNotificationMask(int notificationMask) {
        theNotificationMask = notificationMask;
    }

    /**
     * Starts the notifier so that notifications may be issued.
     */
    abstract void start();

    /**
     * Notifies the event to the associated listener
     * 
     * @param event
     *            for notification.
     */
    final boolean notify(Event event) {

        // Filtering happens before any hand-off, so unselected events are never queued or
        // submitted. The mask starts at -1, which selects every event with a nonzero mask.
        if (event.select(theNotificationMask)) {
            if (event.isSynchronous()) {
                // The listener runs on the caller's thread, and any exception it throws reaches
                // the caller.
                event.execute(theListener);
                return true;
            } else {
                // False means the notifier refused the event, for example before start or after
                // close.
                return asyncNotify(event);
            }
        } else {
            return false;
        }
    }

    /**
     * Performs the event notification by one of a set number of means.
     * 
     * @param event
     */
    abstract boolean asyncNotify(Event event);

    /**
     * Called when the listener is being shutdown
     */
    abstract void close();
}
