package com.dortaria.diffusion.tools.eventpub;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Provides a JMenuBar class for the frame.
 */
public class EventPublisherMenuBar extends JMenuBar
{
  private static final long serialVersionUID = 1L;

  /** The controller for the app. */
  private EventPublisherController theController;


  /**
   * Creates the menubar.
   * 
   * @param controller The controller instance.
   */
  EventPublisherMenuBar(final EventPublisherController controller)
  {
    // The controller must be set before the menus are built, because both menu builders read its
    // actions.
    theController = controller;

    add(createFileMenu());
    add(createHelpMenu());
  }


  /**
   * Creates the File menu for the application.
   */
  private JMenu createFileMenu()
  {
    JMenu fileMenu = new JMenu("File");

    // These are the same Action objects as the toolbar's, so a change to enabled state in the
    // panel shows in both places.
    fileMenu.add(theController.getConnectAction());
    fileMenu.add(theController.getDisconnectAction());
    fileMenu.addSeparator();
    fileMenu.add(theController.getSendAction());
    fileMenu.addSeparator();
    fileMenu.add(theController.getExitAction());

    return fileMenu;
  }


  /**
   * Creates the Help menu for the application.
   */
  private JMenu createHelpMenu()
  {
    JMenu helpMenu = new JMenu("Help");

    helpMenu.add(theController.getAboutAction());

    return helpMenu;
  }
}
