package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Listens to the controller only to enable the "Other Services" item, which starts out disabled.
 */
public class ServiceBrowserMenuBar extends JMenuBar implements BaseEventListener
{
    // serial version UID
    private static final long serialVersionUID = 1L;

    /**
     * The associated controller.
     */
    private ServiceBrowserController theController;

    /**
     * The menu item for the show other services option.
     */
    private JCheckBoxMenuItem theOtherServicesMenuItem;

    /**
     * Class constructor.
     */
    ServiceBrowserMenuBar(ServiceBrowserController controller)
    {
        // The controller must be set before the menus are built, because they read its actions.
        theController = controller;

        // Create the menu bar...
        add(createFileMenu());

        // File is added before Help, which sets their left-to-right order.
        add(createHelpMenu());

        // Add to listen for state changes...
        theController.addListener(this);
    }

    /**
     * Create the File menu.
     * 
     * @return JMenu the file menu.
     */
    private JMenu createFileMenu()
    {
        JMenu fileMenu;

        // Create the file menu....
        fileMenu = new JMenu("File");

        // Add the menu items to this File menu...
        theOtherServicesMenuItem =
            new JCheckBoxMenuItem(theController.getShowOtherServicesAction());
        // The item stays disabled until the panel reports a non-Diffusion service type. Nothing
        // here ever disables it again.
        theOtherServicesMenuItem.setEnabled(false);
        fileMenu.add(theOtherServicesMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(theController.getExitAction());

        return fileMenu;
    }

    /**
     * Create the Help menu.
     * 
     * @return JMenu the help menu.
     */
    private JMenu createHelpMenu()
    {
        JMenu helpMenu;

        // Create the help menu....
        helpMenu = new JMenu("Help");

        // Add the menu items to this Help menu...
        helpMenu.add(theController.getAboutAction());

        return helpMenu;
    }

    @Override
    public void handleEvent(BaseEvent ev)
    {
        if (ev instanceof ServiceBrowserEvent)
        {
            ServiceBrowserEvent event = (ServiceBrowserEvent)ev;
            // Every other action, including start and stop searching, is ignored.
            switch (event.getAction())
            {
                case ServiceBrowserEvent.ENABLE_SHOWING_OTHER_SERVICES:
                {
                    theOtherServicesMenuItem.setEnabled(true);
                    break;
                }
            }
        }
    }
}
