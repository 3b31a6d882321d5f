package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.properties.BaseProperties;

/**
 * Entry point to run Diffusion Management as a standalone server
 */
public final class DiffusionManagementServer {

    /**
     * Main Method
     * 
     * @param theArgs - Properties Directory is only argument
     */
    public static void main(final String theArgs[]) {
        try {
            new DiffusionManagementServer(theArgs);
        }
        catch (final Throwable ex) {
            System.err.println("Unable to start Diffusion Management Server - " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Private Constructor
     * 
     * @param theArgs - Properties Directory is only argument
     */
    private DiffusionManagementServer(final String... theArgs) {
        // Must come before the log provider is created, because the provider skips file logging
        // while the VM type is 0.
        DiffusionVM.setVMType(3);

        if (theArgs != null && theArgs.length > 0) {
            // Set before anything reads properties, since the log provider reads LogProperties in
            // its constructor.
            BaseProperties.setPropertiesDirectory(theArgs[0]);
        }

        // Set Server Log Provider
        if (!Logs.isAvailable()) {
            // A provider that is already set is kept.
            Logs.setLogProvider(ServerLogProvider.instance());
        }
        Logs.getLogger().info("Diffusion Management Starting");

        // Log the loaded property files
        BaseProperties.logLoadedPropertyFiles();

        // This module starts everything else
        Management.start();
    }
}
