package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseController;
import com.dortaria.diffusion.base.gui.BaseUtils;

/**
 * Builds the three menu actions once, in the constructor. Exit and About use the literal event
 * numbers 1 and 2, so ServiceBrowserEvent numbers its own constants from 3.
 */
public class ServiceBrowserController extends BaseController
{
    /**
     * The base exit action.
     */
    private ServiceBrowserAction theExitAction;

    /**
     * The base about action.
     */
    private ServiceBrowserAction theAboutAction;

    /**
     * The action to show other services.
     */
    private ServiceBrowserAction theShowOtherServicesAction;

    /**
     * Constructor
     */
    ServiceBrowserController(String applicationName, String applicationRelease)
    {
        // Call the super class...
        super(applicationName, applicationRelease);

        // Create the actions...
        createActions();
    }

    /**
     * Create the actions.
     */
    private void createActions()
    {
        // Create the exit action (event 1)...
        theExitAction =
            new ServiceBrowserAction("Exit", BaseUtils
                .loadImageIcon("Blank16.gif"), 1, this);

        // Create the about action (event 2)...
        theAboutAction =
            new ServiceBrowserAction("About", BaseUtils
                .loadImageIcon("About16.gif"), 2, this);

        // Create the show other services action...
        theShowOtherServicesAction =
            new ServiceBrowserAction("Other Services", BaseUtils
                .loadImageIcon("Blank16.gif"),
                ServiceBrowserEvent.SHOW_OTHER_SERVICES, this);
    }

    /**
     * Get the base Exit Action.
     * 
     * @return the BasicAction.
     */
    ServiceBrowserAction getExitAction()
    {
        return theExitAction;
    }

    /**
     * Get the base About Action.
     * 
     * @return the BasicAction.
     */
    ServiceBrowserAction getAboutAction()
    {
        return theAboutAction;
    }

    /**
     * Get the action to show other Service.
     * 
     * @return the Action.
     */
    ServiceBrowserAction getShowOtherServicesAction()
    {
        // The panel treats this action's event as a toggle. The menu item that wraps it starts
        // disabled.
        return theShowOtherServicesAction;
    }
}
