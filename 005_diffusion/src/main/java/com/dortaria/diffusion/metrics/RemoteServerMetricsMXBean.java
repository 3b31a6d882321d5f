package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean for topic metrics.
 *
 */
@DocumentedMBean(
        type = "RemoteServerMetrics",
        objectNameFormat = "com.dortaria.diffusion:"
            + "type=RemoteServerMetrics,"
            + "server=\"server_name\"")
@Description("Topic metrics.")
public interface RemoteServerMetricsMXBean {

    /**
     * @return stored data in bytes
     */
    @Description("Stored data in bytes.")
    long getBytes();

}
