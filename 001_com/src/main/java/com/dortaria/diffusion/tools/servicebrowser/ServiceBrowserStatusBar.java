/*
 * Shows search progress on the left of a status bar: once registered with the controller, it shows
 * "Searching..." on a START_SEARCHING event and clears the message on STOP_SEARCHING.
 */
package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseStatusBar;

public class ServiceBrowserStatusBar extends BaseStatusBar implements
    BaseEventListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Registering with the controller is the only setup this bar does.
     */
    ServiceBrowserStatusBar(ServiceBrowserController controller)
    {
        // Register as listeners....
        controller.addListener(this);
    }

    ////////////////////////////////////////
    // Event handling
    ////////////////////////////////////////

    /**
     * Handle an event.
     * 
     * @param ev
     *            the BaseEvent to handle.
     */
    @Override
    public void handleEvent(BaseEvent ev)
    {
        // Events of any other class are skipped, so the cast below cannot fail.
        if (ev instanceof ServiceBrowserEvent)
        {
            ServiceBrowserEvent event = (ServiceBrowserEvent)ev;
            // Any other action code, such as ENABLE_SHOWING_OTHER_SERVICES, matches no case and
            // leaves the message unchanged.
            switch (event.getAction())
            {
                case ServiceBrowserEvent.START_SEARCHING:
                {
                    setLeftMessage("Searching...");
                    break;
                }

                case ServiceBrowserEvent.STOP_SEARCHING:
                {
                    clearLeftMessage();
                    break;
                }
            }
        }
    }
}
