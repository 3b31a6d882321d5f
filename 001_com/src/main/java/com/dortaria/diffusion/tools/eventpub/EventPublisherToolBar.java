package com.dortaria.diffusion.tools.eventpub;

import javax.swing.JToolBar;

/**
 * Provides a JToolBar for the frame.
 */
public class EventPublisherToolBar extends JToolBar
{
  private static final long serialVersionUID = 1L;

  private final EventPublisherController theController;


  /**
   * @param controller The controller instance.
   */
  EventPublisherToolBar(final EventPublisherController controller)
  {
    theController = controller;

    createToolBar();
    setFloatable(false);
  }


  /**
   * Create the toolbar used by this application.
   */
  private void createToolBar()
  {
    // These are the same actions as the File menu's, so their enabled state stays in step with it.
    // Exit and About appear only in the menu.
    add(theController.getConnectAction());
    add(theController.getDisconnectAction());
    addSeparator();
    add(theController.getSendAction());
  }
}
