package com.dortaria.diffusion.installer.gui;

import java.util.EventListener;

/**
 * This is a Listener interface class that specified to any listener that
 * a InstallerEvent has happened.
*/
public interface InstallerEventListener extends  EventListener {

    /**
     * Process an installer event.
     *
     * @param ev  The event.
     */
    void handleEvent(InstallerEvent ev);
}
