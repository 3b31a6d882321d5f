package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Monitors the activity of a session across its connections: each new connection that has a
 * system ping gets a {@link ConnectionActivityMonitor}, which replaces that of the previous
 * connection.
 */
@ThreadSafe
public final class SessionActivityMonitorImpl implements SessionActivityMonitor {

    private final ConnectionActivityMonitorFactory connectionActivityMonitorFactory;

    @GuardedBy("this")
    private ConnectionActivityMonitor currentMonitor;

    /**
     * Constructor.
     *
     * @param connectionActivityMonitorFactory creates the monitor of each connection
     */
    public SessionActivityMonitorImpl(ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
        this.connectionActivityMonitorFactory = connectionActivityMonitorFactory;
    }

    @Override
    public synchronized void onNewConnection(OutboundConnection connection) {
        stopCurrentMonitor();
        // Only connections with a system ping are monitored.
        if (connection.getResponse().getSystemPingPeriod() > 0) {
            currentMonitor = connectionActivityMonitorFactory.create(connection);
        }
    }

    @Override
    public synchronized void onSystemPing() {
        if (currentMonitor != null) {
            currentMonitor.onSystemPing();
        }
    }

    @Override
    public synchronized void onConnectionClosed() {
        stopCurrentMonitor();
    }

    @GuardedBy("this")
    private void stopCurrentMonitor() {
        if (currentMonitor != null) {
            currentMonitor.shutdown();
            currentMonitor = null;
        }
    }
}
