package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean for the network metric counters.
 *
 */
@DocumentedMBean(
        type = "NetworkMetrics",
        objectNameFormat = "com.dortaria.diffusion:"
            + "type=NetworkMetrics,"
            + "server=\"server_name\"")
@Description("Network metrics.")
public interface NetworkMetricsMXBean {

    /**
     * @return data received from the network in bytes
     */
    @Description("Data received from the network in bytes.")
    long getInboundBytes();

    /**
     * @return data sent to the network in bytes
     */
    @Description("Data sent to the network in bytes.")
    long getOutboundBytes();

}
