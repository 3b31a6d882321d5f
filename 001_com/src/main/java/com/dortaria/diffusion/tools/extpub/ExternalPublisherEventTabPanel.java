/*
 * Builds a two-row panel with a centred bold heading above a scrolling text area. Callers replace
 * the text area's contents with an event message through setEventMessage, and the controller is
 * passed only to construct the text area.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BasePanel;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;

/**
 * External publisher event tab panel
 *
 */
public class ExternalPublisherEventTabPanel extends BasePanel
{
  private static final long serialVersionUID = 1L;

  /*
   * The Message Box
   */
  private ExternalPublisherTextArea theEventMessageBox;

  /*
   * Controller
   */
  private final ExternalPublisherController theController;

  /**
   * Create an external publisher event tab panel
   * 
   * @param aController
   */
  ExternalPublisherEventTabPanel(ExternalPublisherController aController)
  {
    super();
    theController = aController;
    layoutPanel();
  }

  private void layoutPanel()
  {
    GridBagConstraints gBC = getBaseConstraints();
    gBC.fill = GridBagConstraints.HORIZONTAL;
    gBC.weightx = 1.0;
    gBC.weighty = 0.0;

    JLabel label = new JLabel("<html><b>Event Message</b></hmtl>", JLabel.CENTER);
    add(label, gBC);
    // The heading row keeps weighty at 0, so the text area on the next row takes all extra
    // vertical space when the panel grows.
    gBC.gridy++;

    gBC.weightx = 0.5;
    gBC.weighty = 0.5;
    gBC.fill = GridBagConstraints.BOTH;
    theEventMessageBox = new ExternalPublisherTextArea(theController, 2, 20);

    add(createScrollPane(theEventMessageBox), gBC);
  }

  void setEventMessage(String aMessage)
  {
    theEventMessageBox.setText(aMessage);

  }

}
