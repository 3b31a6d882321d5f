/*
 * Holds the server-level statistics switches: a link back to the parent statistics configuration,
 * fixed at construction, plus two flags that start false and are read and written directly with no
 * validation.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ServerStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

/**
 * An implementation of the Server statistics configuration root.
 *
 */
public final class ServerStatisticsConfigImpl extends ConfigImpl implements ServerStatisticsConfig
{
    private final StatisticsConfig theStatistics;
    /**
     * Set directly by callers, and also overwritten whenever the parent
     * StatisticsConfigImpl.setEnabled runs, since that call pushes the same value down to this
     * object.
     */
    private boolean thisIsEnabled = false;
    private boolean instancesEnabled = false;

    /**
     * Constructor.
     *
     * @param statistics
     *            the parent statistics config
     */
    public ServerStatisticsConfigImpl(final StatisticsConfig statistics)
    {
        theStatistics = statistics;
    }

    @Override
    public StatisticsConfig getStatistics()
    {
        return theStatistics;
    }

    @Override
    public boolean isEnabled()
    {
        return thisIsEnabled;
    }

    @Override
    public void setEnabled(final boolean enabled)
    {
        thisIsEnabled = enabled;
    }

    @Override
    public boolean isInstanceMonitoringEnabled()
    {
        return instancesEnabled;
    }

    @Override
    public void setInstanceMonitoringEnabled(boolean enabled)
    {
        instancesEnabled = enabled;
    }

}
