/*
 * Turns a Swing action into a controller event: when triggered, the action wraps its stored event
 * code in an ExternalClientEvent with itself as source and hands it to the controller's
 * processEvent.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseAction;
import com.dortaria.diffusion.base.gui.BaseController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExternalClientAction extends BaseAction {

  private static final long serialVersionUID = 1L;

  /**
   * @param text
   * @param icon
   * @param event
   * @param controller
   */
  ExternalClientAction(String text, Icon icon, int event, BaseController controller) {
    super(text, icon, event, controller);
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Codes such as the controller's 1, 2 and 100 reach the controller unchanged as the event's
    // action.
    getController().processEvent(new ExternalClientEvent(this, getEvent()));
  }
}
