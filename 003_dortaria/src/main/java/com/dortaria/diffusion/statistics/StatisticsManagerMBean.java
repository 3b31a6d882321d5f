package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * Manages the statistics gathered by the server
 */
@Description("Monitoring interface to the collection of server statistics")
@DocumentedMBean
public interface StatisticsManagerMBean {

    /**
     * @return is statistics enabled?
     */
    @Description("Global statistics switch")
    public boolean isStatisticsEnabled();

    /**
     * @param value
     *            - is statistics enabled?
     */
    @Description("Global statistics switch")
    public void setStatisticsEnabled(boolean value);
}
