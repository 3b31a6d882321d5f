/*
 * Wraps the client statistics settings and ties their lock state to this object.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

public final class StatisticsConfigImpl extends ConfigImpl
    implements StatisticsConfig {

    private final ClientStatisticsConfigImpl theClientStatistics =
        new ClientStatisticsConfigImpl();

    /**
     * Passes the lock flag down, so locking the statistics config also locks the nested client
     * statistics config.
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        theClientStatistics.setLocked(locked);
    }

    @Override
    public ClientStatisticsConfig getClientStatistics() {
        return theClientStatistics;
    }
}
