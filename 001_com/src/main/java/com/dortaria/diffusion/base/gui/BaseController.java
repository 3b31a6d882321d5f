package com.dortaria.diffusion.base.gui;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Base class for controllers to be used within an MVC framework.
 * 
 * This class maintains a register of listeners, i.e. frames that should be
 * notified of an event when one occurs, and manages the notification of the
 * events to the listeners.
 * 
 */
public class BaseController {
    // Collection of objects listening to this controller
    private Vector<BaseEventListener> theListeners = new Vector<BaseEventListener>();

    // Reference to the main GUI Frame
    private JFrame theFrame;

    // Application Name
    private String theApplicationName;

    // Application Release
    private String theApplicationRelease;

    /**
     * Constructor.
     * 
     * @param name
     *            the title to display in a GUI Frame
     * @param release
     *            the release ID
     */
    public BaseController(String name, String release) {
        theApplicationName = name;
        theApplicationRelease = release;
    }

    /**
     * Registers a GUI object for event notification.
     * 
     * @param obj
     *            the object to register
     */
    public synchronized void addListener(BaseEventListener obj) {
        // Duplicates are kept. A listener added twice is notified twice, and one removeListener
        // call drops only one of those entries.
        theListeners.add(obj);
    }

    /**
     * Removes a previously registered GUI object from the notification list.
     * 
     * @param obj
     *            the object to de-register
     */
    public synchronized void removeListener(BaseEventListener obj) {
        theListeners.remove(obj);
    }

    /**
     * Delivers the event to every registered listener in registration order, on the calling
     * thread, while holding this controller's lock. A listener that throws stops delivery to the
     * listeners after it.
     */
    public synchronized void processEvent(BaseEvent ev) {
        // Iterate through the list of registered listeners
        // and notify them of the occurrence of this event
        Vector<BaseEventListener> copy = new Vector<BaseEventListener>(theListeners);
        // Iterates over a snapshot, so a listener may add or remove listeners from inside
        // handleEvent. Because the lock is reentrant, this works on the same thread. A listener
        // removed during delivery still receives the current event.
        for (BaseEventListener listener : copy) {
            listener.handleEvent(ev);
        }
    }

    /**
     * Gets the current Frame.
     * 
     * @return a reference to the current frame
     * 
     * @see #setFrame
     */
    public JFrame getFrame() {
        return theFrame;
    }

    /**
     * Sets the main Frame.
     * 
     * @param frame
     *            a reference to the current frame
     * 
     * @see #getFrame
     */
    public void setFrame(JFrame frame) {
        theFrame = frame;
    }

    /**
     * Gets the title to display in the main frame.
     * 
     * @return the name of the application
     */
    public String getAppName() {
        return theApplicationName;
    }

    /**
     * Gets the release IDs.
     * 
     * @return an unformatted set of release ID values
     */
    public String getApplicationRelease() {
        return theApplicationRelease;
    }
}
