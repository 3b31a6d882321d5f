package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * MXBean for the command service metrics.
 *
 */
@DocumentedMBean(
    type = "ServiceMetrics",
    objectNameFormat = "com.dortaria.diffusion:"
        + "type=ServiceMetrics,"
        + "server=\"server_name\","
        + "directon=\"in|out\","
        + "service=\"SERVICE_NAME\"")
@Description("Service metrics.")
public interface ServiceMetricsMXBean {

    /**
     * @return number of requests
     */
    @Description("Number of service requests.")
    long getRequests();

    /**
     * @return number of responses
     */
    @Description("Number of service responses.")
    long getResponses();

    /**
     * @return number of errors
     */
    @Description("Number of service errors.")
    long getErrors();

}
