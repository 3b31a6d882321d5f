package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.base.gui.BaseAboutDialog;

/**
 * A Service Browser for Multicast DNS for use in discovery of Diffusion
 * Servers.
 */
public class ServiceBrowser
{
    /**
     * The application name.
     */
    private static final String APPLICATION_NAME = "Diffusion Service Browser";

    /**
     * Constructor
     */
    public ServiceBrowser()
    {
        ServiceBrowserController controller;

        // The controller is built first because the frame and the about dialog both take it.
        controller =
            new ServiceBrowserController(APPLICATION_NAME, SystemProperties
                .getProductVersion());

        // The frame is not kept. Constructing it lays out the window, shows it and starts the mDNS
        // search.
        new ServiceBrowserFrame(controller);

        new BaseAboutDialog(controller);
    }

    /**
     * Main entry point.
     * 
     * @param args
     *            command line arguments
     */
    public static void main(String[] args)
    {
        new ServiceBrowser();
    }
}
