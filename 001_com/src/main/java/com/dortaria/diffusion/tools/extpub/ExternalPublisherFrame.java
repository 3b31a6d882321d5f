/*
 * Builds the main external publisher window: a menu bar, then a tool bar, the main publisher panel
 * and a status bar stacked in one grid column, all wired to the same controller. The frame is laid
 * out, titled with the controller's application name and made visible during construction. An exit
 * event, or closing the frame, disconnects the panel's publisher and then ends the JVM.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseFrame;
import com.dortaria.diffusion.base.gui.BaseUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * External Publisher Frame
 * 
 */
public class ExternalPublisherFrame extends BaseFrame
{
  private static final long serialVersionUID = 1L;

  private ExternalPublisherPanel thePanel;

  /**
   * Construct a frame providing a GUI for an external publisher.
   * 
   * @param aController
   */
  public ExternalPublisherFrame(ExternalPublisherController aController)
  {
    super(aController);
    layoutGui();
    setTitle(aController.getAppName());
    setVisible(true);
  }

  private void layoutGui()
  {
    Container cp = getContentPane();
    GridBagConstraints aGBC = new GridBagConstraints();
    cp.setLayout(new GridBagLayout());

    setJMenuBar(new ExternalPublisherMenuBar((ExternalPublisherController) getController()));

    aGBC.gridx = 0;
    aGBC.gridy = 0;
    aGBC.weightx = 1.0;
    aGBC.weighty = 0.0;
    aGBC.insets = new Insets(2, 2, 2, 2);
    aGBC.anchor = GridBagConstraints.NORTHWEST;
    cp.add(new ExternalPublisherToolBar((ExternalPublisherController) getController()), aGBC);

    aGBC.gridheight = 3;
    aGBC.gridy++;
    aGBC.fill = GridBagConstraints.BOTH;
    aGBC.weightx = 0.5;
    aGBC.weighty = 0.5;
    thePanel = new ExternalPublisherPanel((ExternalPublisherController) getController());
    cp.add(thePanel, aGBC);

    // The panel starts at row 1 with gridheight 3, covering rows 1 to 3, so adding 4 puts the
    // status bar at row 5; row 4 holds nothing and takes no height.
    aGBC.gridy += 4;
    aGBC.gridheight = 1;
    aGBC.weightx = 1.0;
    aGBC.weighty = 0.0;
    cp.add(new ExternalPublisherStatusBar((ExternalPublisherController) getController()), aGBC);

    pack();
    BaseUtils.positionFrame(getController().getFrame());
  }

  @Override
  public void handleEvent(BaseEvent anEvent)
  {
    if (anEvent.isExit())
    {
      closeFrame();
    }
  }

  @Override
  public void closeFrame()
  {
    // The panel's publisher is closed through its own close call before System.exit ends the
    // process.
    thePanel.doDisconnect();
    System.exit(0);
  }
}
