/*
 * Starts the tester: main builds one controller named with the application name and product
 * version, then passes that same controller to the main frame, the about dialog and the
 * certificate dialog.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.base.gui.BaseAboutDialog;

import java.awt.Color;

/**
 *
 * Diffusion external client tester.
 *
 * <P>
 */
public class ExternalClient {

    // Constants
    private static final String APPLICATION_NAME = "Diffusion External Client Tester";
    /**
     * Shared background for the grey sub-panels of the connection tab.
     */
    public static final Color GREY_COLOUR = new Color(222, 222, 221);

    // Constructor
    public ExternalClient() {

        // Create the top level objects
        final ExternalClientController aController = new ExternalClientController(APPLICATION_NAME, SystemProperties.getProductVersion());
        new ExternalClientFrame(aController);
        new BaseAboutDialog(aController);
        new ExternalClientInstallCertDialog(aController);
    }

    // Main method
    public static void main(String[] args) {
        new ExternalClient();
    }
}
