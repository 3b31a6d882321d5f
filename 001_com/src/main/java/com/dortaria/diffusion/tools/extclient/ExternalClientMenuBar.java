package com.dortaria.diffusion.tools.extclient;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Menu bar for the ExternalClient tool.
 */
public class ExternalClientMenuBar extends JMenuBar {

   private static final long serialVersionUID = 1L;
   
   /* The controller */
   private ExternalClientController theController;
   
   /**
    * Constructor
    */
   ExternalClientMenuBar(ExternalClientController controller) 
   {
      // Must be assigned before the menus are built, because both menu builders read their actions
      // from the controller.
      theController = controller;

      /* Add the menus */
      add(createFileMenu());
      add(createHelpMenu());
   }
   
   /**
    * Create the file menu.
    * @return the file menu
    */
   private JMenu createFileMenu()
   {
      // Items appear top to bottom in the order they are added, separators included.
      JMenu fileMenu = new JMenu("File");
      fileMenu.addSeparator();
      fileMenu.add(theController.getInstallCertAction());
      fileMenu.addSeparator();
      fileMenu.add(theController.getExitAction());
      return fileMenu;
   }
   
   /**
    * Create the help menu.
    * @return the help menu
    */
   private JMenu createHelpMenu()
   {
      JMenu helpMenu = new JMenu("Help");
      helpMenu.add(theController.getAboutAction());
      return helpMenu;
   }
}
