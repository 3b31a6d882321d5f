package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * Watches the activity of the connections of a session, one connection at a
 * time.
 */
public interface SessionActivityMonitor {

    /**
     * A monitor that watches nothing, for when activity monitoring is
     * disabled.
     */
    SessionActivityMonitor NOOP = new SessionActivityMonitor() {

        @Override
        public void onNewConnection(OutboundConnection connection) {
            // Not monitored
        }

        @Override
        public void onSystemPing() {
            // Not monitored
        }

        @Override
        public void onConnectionClosed() {
            // Not monitored
        }
    };

    /**
     * Start monitoring a newly established connection.
     *
     * @param connection the connection
     */
    void onNewConnection(OutboundConnection connection);

    /**
     * Called when a system ping is received on the current connection.
     */
    void onSystemPing();

    /**
     * Stop monitoring the current connection, which has closed.
     */
    void onConnectionClosed();
}
