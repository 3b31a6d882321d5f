package com.dortaria.diffusion;

import com.dortaria.diffusion.api.server.DiffusionServer;

/**
 * This class is the general entry point for the Diffusion
 * server implementation. It delegates to {@link DiffusionServer}, which
 * does the following startup tasks
 *
 * <ul>
 * <li>Modifies the CLASSPATH to include optional JARs that may have been supplied in
 * the &lt;code&gt;lib&lt;/code&gt; directory and to ensure that these JARs
 * are found before any JARs that might contain conflicting class definitions
 * </li>
 *
 * <li>Reads and validates configuration</li>
 * <li>Loads and starts any publishers</li>
 * <li>Starts protocol handlers</li>
 * <li>Launches automatic publisher deployment monitoring</li>
 * </ul>
 *
 * Server-level statistics are reported by {@link DiffusionController}
 *
 */
public final class Diffusion {

    /**
     * Main entry point for the Diffusion server.
     *
     * @param args Command line arguments, passed on to {@link DiffusionServer}
     */
    public static void main(String[] args) {
        DiffusionServer.main(args);
    }

    /**
     * Private so the class is never instantiated. It only forwards main to DiffusionServer, which
     * receives the arguments unchanged.
     */
    private Diffusion() {
    }
}
