package com.dortaria.diffusion.events;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An event is deemed to be an occurence that can occur within the system. An
 * event is always associated with a specific class (the originator) and can be
 * notified to one or more listeners (the listeners).
 * <p>
 * An event has associated with it a bit mask. This mask is matched with the
 * mask associated with the listener. If a match if found then the given event
 * is notified to the listener.
 * <p>
 * Each event is associated with a specific method name in the event listener
 * interface.
 */
public abstract class Event extends EventObject {
    private static final long serialVersionUID = 1L;

    public Event(Object originator) {
        super(originator);
    }

    /**
     * Asks if the event is 'selected' by the notification mask provided. If the
     * result is 'true' then the normal process is to notify the listener of
     * said event if not the normal operation is to suppress the given event for
     * notification purposes.
     * 
     * @param notificationOptions
     * @return true if the notification mask matches the requested notification
     *         options.
     */
    public final boolean select(int notificationOptions) {
        // Selected when any bit is shared. For example, options 0b0110 and mask 0b0100 select the
        // event. An event whose mask is 0 is never selected, even by -1.
        return (notificationOptions & maskValue()) != 0;
    }

    /**
     * An event is, by default, treated as an asynchronous method. A
     * synchronous event is executed on the current thread and not within the
     * thread provided by the notifier.
     * 
     * @return true if the event is synchronous.
     */
    public boolean isSynchronous() {
        // Subclasses return true to have the listener run on the notifying thread, bypassing the
        // notifier's queue or pool.
        return false;
    }

    /**
     * Returns the descriptive name of the event methode name.
     * 
     * @return the name of the method.
     */
    public abstract String getEventMethodName();

    /**
     * The calculated mask value associated with the event.
     * 
     * @return the calculated mask value.
     */
    protected abstract int maskValue();

    /**
     * This is the implementation method that is called when that actually
     * implements the notification.
     * 
     * @param listener
     */
    public abstract void execute(EventListener listener);
}
