package com.dortaria.diffusion.base.gui;

import java.util.EventObject;

/**
 * Base class for events to be handled within an MVC controller framework.
 * 
 * This class is subclassed by the application implementation to provide
 * customised support for event handling.
 * 
 */
public abstract class BaseEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** Exit the application. */
    public static final int EXIT = 1;

    /** Display about box. */
    public static final int ABOUT = 2;

    /** Load a certificate. */
    public static final int LOADCERT = 100;

    /** Action request ID. */
    private int theAction;

    /**
     * Constructor.
     * 
     * @param src
     *            a reference to the object that generated the event
     * @param action
     *            the action requested by the event source
     */
    public BaseEvent(Object src, int action) {
        // EventObject throws IllegalArgumentException for a null source.
        super(src);
        // Any int is accepted. Subclass codes must avoid 1, 2 and 100, or isExit, isAbout and
        // isLoadCert will also match them.
        theAction = action;
    }

    /**
     * Gets the action associated with the event.
     * 
     * @return returns the associated action ID
     */
    public int getAction() {
        return theAction;
    }

    /**
     * Checks if the event is set to perform a display about action.
     * 
     * @return true if action is a display about request
     */
    public boolean isAbout() {
        return (getAction() == ABOUT);
    }

    /**
     * Checks if the event is set to perform an exit action.
     * 
     * @return true if action is an exit request
     */
    public boolean isExit() {
        return (getAction() == EXIT);
    }

    /**
     * Checks if the event is set to perform a load certificate action.
     * 
     * @return true if action is a load certificate request
     */
    public boolean isLoadCert() {
        return (getAction() == LOADCERT);
    }
}
