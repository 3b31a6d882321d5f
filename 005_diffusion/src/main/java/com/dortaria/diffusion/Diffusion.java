package com.dortaria.diffusion;

import com.dortaria.diffusion.api.server.DiffusionServer;

/**
 * <p>
 * Entry point for the standalone Diffusion server.
 * </p>
 *
 *
 */
public final class Diffusion {
    /**
     * Main entry-point.
     *
     * @param args arguments
     * @throws Throwable unexpected
     */
    public static void main(String[] args) throws Throwable {
        // Delegates entirely to DiffusionServer; this class adds nothing beyond the standalone
        // entry point.
        DiffusionServer.main(args);
    }

    /**
     * Private so this holder of main is never instantiated.
     */
    private Diffusion() {
    }
}
