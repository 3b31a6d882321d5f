package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseController;
import com.dortaria.diffusion.base.gui.BaseUtils;

/**
 *
 * Controller.
 *
 * <P>
 */
public class ExternalClientController extends BaseController {

    // Actions
    private ExternalClientAction theExitAction;
    private ExternalClientAction theAboutAction;
    private ExternalClientAction theInstallCertAction;

    // Diffusion external client
    private ExternalDiffusionClient theClient;

    /**
     * Constructor.
     */
    public ExternalClientController(String applicationName, String applicationRelease) {

        // Call superclass method
        super(applicationName, applicationRelease);

        // Create actions
        createActions();

        // This stays null until the connection panel stores a client after a successful connect.
        theClient = null;
    }

    /**
     * Create actions.
     */
    private void createActions() {
        // These action codes are 100, 1 and 2, none of which is among the ExternalClientEvent
        // constants 3 to 15, so the events do not collide.
        theInstallCertAction = new ExternalClientAction("Load Cert", BaseUtils.loadImageIcon("Blank16.gif"), 100, this);
        theExitAction = new ExternalClientAction("Exit", BaseUtils.loadImageIcon("Blank16.gif"), 1, this);
        theAboutAction = new ExternalClientAction("About", BaseUtils.loadImageIcon("About16.gif"), 2, this);
    }

    /**
     * Get the about action.
     *
     * @return the action
     */
    public ExternalClientAction getAboutAction() {
        return theAboutAction;
    }

    /**
     * Get the exit action.
     *
     * @return the action
     */
    public ExternalClientAction getExitAction() {
        return theExitAction;
    }

    /**
     * Get the install certificate action.
     *
     * @return the action
     */
    public ExternalClientAction getInstallCertAction() {
        return theInstallCertAction;
    }

    // Set the client
    public void setClient(ExternalDiffusionClient client) {
        // The previous client is replaced without being closed.
        theClient = client;
    }

    // Get the client
    public ExternalDiffusionClient getClient() {
        return theClient;
    }
}
