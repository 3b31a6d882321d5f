/*
 * Builds a menu bar with a File and a Help menu whose items come from the controller's shared
 * Action objects. Swing menu items built from an Action follow its enabled state, so enabling or
 * disabling an action elsewhere also changes the menu.
 */
package com.dortaria.diffusion.tools.extpub;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * A menu bar for the external publisher GUI.
 * 
 *
 */
public class ExternalPublisherMenuBar extends JMenuBar
{
  private static final long serialVersionUID = 1L;

  private ExternalPublisherController theController;

  ExternalPublisherMenuBar(ExternalPublisherController aController)
  {
    super();
    theController = aController;
    add(createFileMenu());
    add(createHelpMenu());
  }

  private JMenu createFileMenu()
  {
    JMenu fileMenu = new JMenu("File");
    fileMenu.add(theController.getConnectAction());
    fileMenu.add(theController.getDisconnectAction());
    // Separators split the File items into connection, properties file, topic registration and
    // exit groups.
    fileMenu.addSeparator();
    
    fileMenu.add(theController.getLoadAction());
    fileMenu.add(theController.getSaveAction());
    fileMenu.addSeparator();
    fileMenu.add(theController.getRegisterTopicAction());
    fileMenu.add(theController.getUnregisterTopicAction());
    fileMenu.addSeparator();
    fileMenu.add(theController.getExitAction());
    return fileMenu;
  }

  private JMenu createHelpMenu()
  {
    JMenu helpMenu = new JMenu("Help");
    helpMenu.add(theController.getAboutAction());
    return helpMenu;
  }

}
