package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

import java.util.Map;

/**
 * Monitoring interface to the client session statistics MBean.
 */
@DocumentedMBean(
    objectNameFormat = "com.dortaria.diffusion:type=ClientStatistics,server=\"server_name\"",
    type = "ClientStatistics"
)
@Description( "Monitoring interface to the client session statistics MBean" )
public interface ClientConnectionStatisticsMXBean extends PrometheusMBean {

    /**
     * The count of client sessions started in a day.
     *
     * @return The count of client sessions started in a day.
     */
    @Description( "The count of client sessions started in a day" )
    @Gauge
    int getMaximumDailyClientCount();

    /**
     * Maximum concurrent client count historic figure.
     *
     * @return Maximum concurrent client count historic figure.
     */
    @Description( "The maximum number of concurrent client sessions" )
    @Gauge
    int getMaximumConcurrentClientCount();

    /**
     * Concurrent client count.
     *
     * @return Concurrent client count.
     */
    @Description( "The current client session count" )
    @Gauge
    int getConcurrentClientCount();

    /**
     * Concurrent client count by connection type.
     *
     * @return Concurrent client count by connection type.
     */
    @Description( "The current client session count, broken down by client type" )
    Map<String, Long> getConnectionCounts();

    /**
     * Client Statistics output frequency in milliseconds.
     *
     * @return Statistics output interval in milliseconds.
     */
    @Description( "Statistics output frequency in milliseconds" )
    @Gauge
    long getClientOutputFrequency();

    /**
     * Client Statistics output frequency in milliseconds.
     *
     * @param newValue the output frequency in milliseconds.
     */
    @Description( "Statistics output frequency in milliseconds" )
    void setClientOutputFrequency( long newValue );

    /**
     * The frequency at which the counters are reset.
     *
     * @return The counter reset frequency in milliseconds.
     */
    @Description( "The frequency at which the counters are reset" )
    @Gauge
    long getClientResetFrequency();

    /**
     * The frequency at which the counters are reset.
     *
     * @param frequency The counter reset frequency in milliseconds.
     */
    @Description( "The frequency at which the counters are reset" )
    void setClientResetFrequency( long frequency );
}
