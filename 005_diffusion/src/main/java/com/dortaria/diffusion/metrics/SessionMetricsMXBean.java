package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean for session metrics.
 *
 */
@DocumentedMBean(
    type = "SessionMetrics",
    objectNameFormat = "com.dortaria.diffusion:"
        + "type=SessionMetrics,"
        + "server=\"server_name\""
        + "[,name=\"metric collector name\"]")
@Description("Session metrics.")
public interface SessionMetricsMXBean {

    /**
     * @return the number of sessions currently open
     */
    @Description("Current number of sessions.")
    long getOpenSessions();

    /**
     * @return the number of sessions currently connected
     */
    @Description("Current number of connected sessions.")
    long getConnectedSessions();

    /**
     * @return peak number of connected sessions
     */
    @Description("Peak number of connected sessions.")
    long getPeakSessions();

    /**
     * @return total sessions opened since the server last started
     */
    @Description("Total sessions opened since the server started.")
    long getTotalSessions();

    /**
     * @return session data received from the network in bytes
     */
    @Description("Session data received from the network in bytes.")
    long getInboundBytes();

    /**
     * @return session messages received from the network
     */
    @Description("Session messages received from the network.")
    long getInboundMessages();

    /**
     * @return session data sent to the network in bytes
     */
    @Description("Session data sent to the network in bytes.")
    long getOutboundBytes();

    /**
     * @return session messages sent to the network
     */
    @Description("Session messages sent to the network.")
    long getOutboundMessages();

}
