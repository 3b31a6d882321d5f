package com.dortaria.diffusion.tools.extpub;

import javax.swing.JToolBar;

/**
 * External Publisher Tool Bar.
 */
public class ExternalPublisherToolBar extends JToolBar
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * External Publisher Controller.
     */
    private ExternalPublisherController theController;

    /**
     * Constructor.
     * 
     * @param controller - External Publisher Controller
     */
    ExternalPublisherToolBar(ExternalPublisherController controller)
    {
        theController = controller;
        createToolBar();
        setFloatable(false);
    }

    /**
     * Adds the controller's actions to the tool bar.
     */
    private void createToolBar()
    {
        // Buttons added from Action objects follow each action's enabled state, so the controller
        // decides when each button can be used.
        add(theController.getConnectAction());
        add(theController.getDisconnectAction());
        // The separator divides the connection actions from the topic registration actions.
        addSeparator();
        add(theController.getRegisterTopicAction());
        add(theController.getUnregisterTopicAction());        
    }
}
