/*
 * Management view of ClientConnectionStatistics, which backs each attribute.
 * getMaximumDailyClientCount returns the connections counted since the last log write, not a
 * maximum. The two frequency setters only update configuration and do not reschedule tasks already
 * running.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

import java.util.Map;

/**
 * Represents the connection statistics information gathered by the server
 */
@Description("Monitoring interface to the client connection statistics MBean")
@DocumentedMBean
public interface ClientConnectionStatisticsMXBean {

    @Description("The count of connections recieved in a day")
    int getMaximumDailyClientCount();

    @Description("The maximum number of concurrent clients")
    int getMaximumConcurrentClientCount();

    @Description("The current client count")
    int getConcurrentClientCount();

    @Description("The current client count, broken down by client type")
    Map<String, Long> getConnectionCounts();

    @Description("statistics output frequency in milliseconds")
    long getClientOutputFrequency();

    @Description("statistics output frequency in milliseconds")
    void setClientOutputFrequency(long frequency);

    @Description("the frequency with which the counters are reset")
    long getClientResetFrequency();

    @Description("the frequency with which the counters are reset")
    void setClientResetFrequency(long frequency);
}
