package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseEvent;

/**
 * The event numbers here are 3 to 6, above the 1 and 2 the controller uses for Exit and About.
 * Listeners switch on the raw number, so a new constant must not reuse any of them.
 */
public class ServiceBrowserEvent extends BaseEvent
{
    // ------------------------------------
    // Constants

    /**
     * An event for showing other services
     */
    static final int SHOW_OTHER_SERVICES = 3;

    /**
     * An event for starting searching
     */
    static final int START_SEARCHING = 4;

    /**
     * An event for stopping searching
     */
    static final int STOP_SEARCHING = 5;

    /**
     * An event for showing other services possible
     */
    static final int ENABLE_SHOWING_OTHER_SERVICES = 6;

    // serial version UID
    private static final long serialVersionUID = 1L;

    // ------------------------------------
    // Methods

    /**
     * Constructor
     */
    public ServiceBrowserEvent(Object source, int action)
    {
        super(source, action);
    }

    /**
     * Does this event represent the user changing the show other services flag?
     * 
     * @return true if the show other services action was generated; false, if
     *         it wasn't
     */
    boolean isShowOtherServices()
    {
        // ENABLE_SHOWING_OTHER_SERVICES has no test method here. The menu bar matches it on
        // getAction() directly.
        return (getAction() == SHOW_OTHER_SERVICES);
    }

    /**
     * Does this event represent the search starting?
     * 
     * @return true if the search has started
     */
    boolean isStartSearching()
    {
        return (getAction() == START_SEARCHING);
    }

    /**
     * Does this event represent the search stopping?
     * 
     * @return true if the search is no longer active
     */
    boolean isStopSearching()
    {
        return (getAction() == STOP_SEARCHING);
    }
}
