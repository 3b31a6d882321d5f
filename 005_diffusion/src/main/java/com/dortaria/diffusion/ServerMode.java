package com.dortaria.diffusion;

/**
 * The mode that the server is running in.
 *
 */
public enum ServerMode {

    /**
     * The server is running embedded inside another process.
     */
    EMBEDDED,

    /**
     * The server is running as a standalone process.
     */
    STANDALONE;
}
