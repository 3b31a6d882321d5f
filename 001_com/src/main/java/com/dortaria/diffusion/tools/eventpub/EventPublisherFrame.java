/*
 * Builds the application's main window and wires its closing path. layoutGui fills a grid-bag
 * content pane top to bottom: the toolbar in row 0, the main panel in rows 1 to 3, and the status
 * bar in row 5. It also sets the menu bar, all built from the same controller. An exit event
 * reaching handleEvent goes to closeFrame, which disconnects the panel before ending the process.
 */
package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseFrame;
import com.dortaria.diffusion.base.gui.BaseUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * The Event Publisher frame.
 */
public class EventPublisherFrame extends BaseFrame
{
  /** The serial version unique identifier. */
  private static final long serialVersionUID = 1L;

  /** The main panel. */
  private EventPublisherPanel thePanel;


  /**
   * Creates the frame.
   * 
   * @param controller The controller.
   */
  public EventPublisherFrame(final EventPublisherController controller)
  {
    super(controller);

    layoutGui();

    // The title is set after layout, so the frame is shown only once it is fully built.
    setTitle(controller.getAppName());
    setVisible(true);
  }


  /**
   * Lays out the GUI in the frame.
   */
  private void layoutGui()
  {
    Container cp = getContentPane();
    GridBagConstraints gBC = new GridBagConstraints();

    cp.setLayout(new GridBagLayout());

    setJMenuBar(new EventPublisherMenuBar((EventPublisherController) getController()));

    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;
    gBC.insets = new Insets(2, 2, 2, 2);
    gBC.anchor = GridBagConstraints.NORTHWEST;
    cp.add(new EventPublisherToolBar((EventPublisherController) getController()),
           gBC);

    // The panel spans three rows, starting at row 1. Only the panel and the status bar get fill
    // BOTH, and the panel's 0.5 weights let it take the extra space when the window is resized.
    gBC.gridheight = 3;
    gBC.gridy++;
    gBC.fill = GridBagConstraints.BOTH;
    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    thePanel = new EventPublisherPanel((EventPublisherController) getController());
    cp.add(thePanel, gBC);

    // The step is 4 rather than 1, so the status bar lands at row 5, clear of the panel's rows 1
    // to 3.
    gBC.gridy += 4;
    gBC.gridheight = 1;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;
    cp.add(new EventPublisherStatusBar((EventPublisherController) getController()),
           gBC);

    pack();
    // Positioning comes after pack, so the frame already has its final size when it is placed.
    BaseUtils.positionFrame(getController().getFrame());
  }


  /**
   * Handles events from the menubar / statusbar.
   * 
   * @param ev The event raised.
   */
  @Override
  public void handleEvent(final BaseEvent ev)
  {
    if (ev.isExit())
    {
      closeFrame();
    }
  }


  /**
   * Closes the frame.
   */
  @Override
  public void closeFrame()
  {
    // The connection is closed first; doDisconnect does nothing when there is no connection. Then
    // exit code 0 ends the JVM.
    thePanel.doDisconnect();
    System.exit(0);
  }
}
