/*
 * Holds the topic-level statistics switches alongside a fixed link to the parent statistics
 * configuration; both flags start false and the accessors read and write them directly with no
 * validation.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.TopicStatisticsConfig;

/**
 * An implementation of the Topic statistics configuration root.
 *
 */
public class TopicStatisticsConfigImpl extends ConfigImpl implements TopicStatisticsConfig
{
    private final StatisticsConfig theStatistics;
    /**
     * The parent's setEnabled pushes its value here, so a value set on this object is replaced by
     * the next call to the parent's setEnabled.
     */
    private boolean thisIsEnabled = false;
    private boolean instanceMonitoringEnabled = false;

    /**
     * Constructor.
     *
     * @param statistics
     *            the statistics configuration
     */
    public TopicStatisticsConfigImpl(final StatisticsConfig statistics)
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
        return instanceMonitoringEnabled;
    }

    @Override
    public void setInstanceMonitoringEnabled(boolean enabled)
    {
        instanceMonitoringEnabled = enabled;
    }

}
