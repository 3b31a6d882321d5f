package com.dortaria.diffusion.base.gui;

import java.util.EventListener;

/**
 * The interface to be implemented by GUI classes that will act as listeners for
 * events, as handled by Controller classes.
 * 
 */
public interface BaseEventListener extends EventListener {
    /**
     * A method to be called by an event generating object to notify the
     * listener that a particular event has occurred.
     * 
     * @param evt
     *            the event that occurred
     */
    public void handleEvent(BaseEvent evt);
}
