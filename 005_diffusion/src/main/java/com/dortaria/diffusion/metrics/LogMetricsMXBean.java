package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean interface for log Metrics.
 *
 */
@DocumentedMBean(
    type = "LogMetrics",
    objectNameFormat = "com.dortaria.diffusion:"
        + "type=LogMetrics,"
        + "server=\"server_name\","
        + "code=\"PUSH-xxxxx\","
        + "level=\"level\"")
@Description("Log metrics.")
public interface LogMetricsMXBean {

    /**
     * @return number of log events
     */
    @Description("Number of log events.")
    long getCount();

}
