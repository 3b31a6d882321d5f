package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseFrame;
import com.dortaria.diffusion.base.gui.BaseUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

/**
 * 
 * Main frame.
 *
 *<P>
 */
public class ExternalClientFrame extends BaseFrame {
  
  private static final long serialVersionUID = 1L;
  private ExternalClientController theController;
  
  /**
   * 
   * @param controller
   */
  public ExternalClientFrame(ExternalClientController controller){
    
    // Call super method
    super(controller);
    
    // Save controller details
    theController = controller;
    
    // Layout the gui
    layoutGui();
    
    // Set the title
    setTitle(controller.getAppName());
    
    // Make visible
    setVisible(true);
  }

  /**
   * Layout the GUI
   */
  private void layoutGui() {
    
    // Get the content pane
    Container cp = getContentPane();
    
    // Create constraints
    GridBagConstraints gBC = new GridBagConstraints();
    
    // Create layout manager
    cp.setLayout(new GridBagLayout());
    
    // Create and add JMenubar
    setJMenuBar(new ExternalClientMenuBar((ExternalClientController) getController()));
    
    // Handle gridx, gridy, gridwidth, gridheight
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.insets = new Insets(2,2,2,2);
    gBC.anchor = GridBagConstraints.NORTHWEST;
    gBC.fill = GridBagConstraints.BOTH;
    // The tabs span rows 0 to 2. The status bar is placed at row 4, below them.
    gBC.gridheight = 3;

    // Create the tabbed pane
    JTabbedPane tabbedPane = new JTabbedPane();
    // Each panel is built with the shared controller. The connection panel registers itself as a
    // listener on construction.
    tabbedPane.add("Connection", new ExternalClientConnectionPanel(theController));
    tabbedPane.add("Send", new ExternalClientSendPanel(theController));
    tabbedPane.add("Messages", new ExternalClientMessagePanel(theController));
    cp.add(tabbedPane, gBC);
       
    // Next row
    gBC.gridy += 4;
    gBC.gridheight = 1;
    gBC.weightx = 1.0;
    // A zero vertical weight keeps the status bar at its preferred height, so extra height goes to
    // the tabs.
    gBC.weighty = 0.0;
    cp.add(new ExternalClientStatusBar((ExternalClientController) getController()), gBC);
    
    // Pack the frame
    pack();
    
    // Position it
    BaseUtils.positionFrame(getController().getFrame());
  }
  
  /**
   * Handle an event
   */
  @Override
  public void handleEvent(BaseEvent ev) {
    if (ev.isExit()) {
      closeFrame();
    }
  }

  /**
   * Exit the program
   */
  @Override
  public void closeFrame() {
    // This ends the whole JVM with status 0. Any client connection is not closed first.
    System.exit(0);
  }
}
