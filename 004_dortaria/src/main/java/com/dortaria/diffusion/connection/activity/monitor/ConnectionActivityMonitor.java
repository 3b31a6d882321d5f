package com.dortaria.diffusion.connection.activity.monitor;

/**
 * Watches the activity of an outbound connection and closes it when it has
 * been idle too long.
 */
public interface ConnectionActivityMonitor {

    /**
     * Called when a system ping is received on the connection.
     */
    void onSystemPing();

    /**
     * Stop monitoring.
     */
    void shutdown();
}
