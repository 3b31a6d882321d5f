package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.base.gui.BaseAction;
import com.dortaria.diffusion.base.gui.BaseController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Provides an Action implementation.
 */
public class EventPublisherAction extends BaseAction
{
  private static final long serialVersionUID = 1L;


  /**
   * @param text The menu / tooltip text.
   * 
   * @param icon The Icon.
   * 
   * @param event The event that this action generates.
   * 
   * @param controller The controller.
   */
  EventPublisherAction(final String text,
                       final Icon icon,
                       final int event,
                       final BaseController controller)
  {
    super(text, icon, event, controller);
  }


  /**
   * Handles the Action event.
   * 
   * @param e The event.
   */
  @Override
  public void actionPerformed(final ActionEvent e)
  {
    // Each trigger builds a new event carrying this action's code. Listeners registered on the
    // controller, such as the panel and the status bar, switch on that code.
    getController().processEvent(new EventPublisherEvent(this, getEvent()));
  }
}
