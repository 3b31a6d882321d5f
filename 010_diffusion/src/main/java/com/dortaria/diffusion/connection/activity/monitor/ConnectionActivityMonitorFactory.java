package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * A factory for {@link ConnectionActivityMonitor} instances.
 */
public interface ConnectionActivityMonitorFactory {

    /**
     * Create a connection activity monitor for an {@link OutboundConnection}.
     *
     * @param outboundConnection the connection to monitor
     * @return the connection activity monitor
     */
    ConnectionActivityMonitor create(OutboundConnection outboundConnection);

    /**
     * A system property that specifies the factor of system ping period and connection timeout
     */
    String MONITOR_TIMEOUT_FACTOR_PROPERTY = "diffusion.activity.monitor.timeout.factor";
}
