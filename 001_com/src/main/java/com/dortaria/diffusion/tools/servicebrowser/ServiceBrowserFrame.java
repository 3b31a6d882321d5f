package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseFrame;
import com.dortaria.diffusion.base.gui.BaseUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Closing this frame ends the whole process.
 */
public class ServiceBrowserFrame extends BaseFrame
{
    // ------------------------------------
    // Constants

    /**
     * Version information
     */
    private static final long serialVersionUID = 1L;

    // ------------------------------------
    // Attributes

    /**
     * The panel showing the service types, services and service details.
     */
    private ServiceBrowserPanel thePanel;

    // ------------------------------------
    // Methods

    /**
     * Constructor
     * 
     * @param controller
     *            the controller to use
     */
    public ServiceBrowserFrame(ServiceBrowserController controller)
    {
        // Call the super-class....
        super(controller);

        // Layout the components within the frame...
        layoutGui();

        // The title is set after layout and before the frame is shown.
        setTitle(controller.getAppName());

        // Don't show until fully constructed....
        setVisible(true);

        // Start the panel activity
        thePanel.startup();
    }

    /**
     * Layout the components within the frame.
     */
    private void layoutGui()
    {
        // Get the content pane to display data in....
        Container cp = getContentPane();

        // Create the constraints for controlling the grid bag...
        GridBagConstraints gBC = new GridBagConstraints();

        // Set layout manager to use grid bag...
        cp.setLayout(new GridBagLayout());

        // Set the menu bar...
        setJMenuBar(new ServiceBrowserMenuBar((ServiceBrowserController)
            getController()));

        // Create the main pane to display in the window.
        gBC.gridheight = 3;
        // The default gridy is GridBagConstraints.RELATIVE (-1), so adding 1 puts the panel on row
        // 0, spanning rows 0 to 2.
        gBC.gridy += 1;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        
        thePanel = new ServiceBrowserPanel(
            (ServiceBrowserController) getController());
        // thePanel must exist before the constructor calls startup on it.
        cp.add(thePanel,gBC);
        
        // Create the status bar and place it at the bottom of the window...
        gBC.gridy += 4;
        // gridy is now 4 (0 + 4), so row 3 stays empty and the status bar sits on row 4.
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        // With a weighty of 0, all extra height goes to the panel and the status bar keeps its
        // preferred height.
        gBC.weighty = 0.0;

        cp.add(new ServiceBrowserStatusBar((ServiceBrowserController)
            getController()), gBC);

        // Pack the frame....
        pack();

        // Position the frame....
        BaseUtils.positionFrame(getController().getFrame());
    }

    /**
     * Close the frame.
     */
    @Override
    public void closeFrame()
    {
        // Exits with status 0 unconditionally.
        System.exit(0);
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
        // Only exit is handled here; every other event is ignored.
        if (ev.isExit())
        {
            // Handle the exit event...
            closeFrame();
        }
    }
}
