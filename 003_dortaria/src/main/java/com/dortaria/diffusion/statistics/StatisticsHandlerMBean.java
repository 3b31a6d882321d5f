package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Manages a specific statistics handler gathered by the server
 */
@Description("Interface for a specific StatisticsHandler")
@DocumentedMBean
public interface StatisticsHandlerMBean {

    /**
     * @return is instance-specific statistics enabled?
     */
    @Description("Instance-specific statistics for this Handler")
    public boolean isInstanceStatisticsEnabled();

    /**
     * @param enabled
     *            - is instance-specific statistics enabled?
     */
    @Description("Instance-specific statistics for this Handler")
    public void setInstanceStatisticsEnabled(boolean enabled);
}
