package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.PublisherStatisticsConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;

/**
 * Implementation of configuration for Statistics for a publisher.
 *
 */
public final class PublisherStatisticsConfigImpl extends ConfigImpl
	implements PublisherStatisticsConfig {

	/**
	 * Owning statistics configuration.
	 */
	private final StatisticsConfig theStatistics;
	
	/**
	 * Whether statistics are enabled for this publisher.
	 */
	private boolean thisIsEnabled = false;
	
	/**
	 * Whether instances should be individually monitored.
	 */
	private boolean monitorInstances = false;

	/**
	 * Creates a new instance.
	 * 
	 * @param statistics owning statistics configuration.
	 */
	public PublisherStatisticsConfigImpl(StatisticsConfig statistics) {
		// The owner is stored as given. Both flags start false, so statistics and instance
		// monitoring are off until enabled.
		theStatistics = statistics;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherStatisticsConfig#getStatistics()
     */
	@Override
	public StatisticsConfig getStatistics() {
		return theStatistics;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherStatisticsConfig#isEnabled()
     */
	@Override
	public boolean isEnabled() {
		return thisIsEnabled;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherStatisticsConfig#setEnabled(boolean)
     */
	@Override
	public void setEnabled(boolean enabled) {
		// These setters do not call failIfLocked, so they change the flag whatever the lock state.
		thisIsEnabled = enabled;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherStatisticsConfig#isInstanceMonitoringEnabled()
     */
	@Override
	public boolean isInstanceMonitoringEnabled() {
		return monitorInstances;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherStatisticsConfig#setInstanceMonitoringEnabled(boolean)
     */
	@Override
	public void setInstanceMonitoringEnabled(boolean enabled) {
		monitorInstances = enabled;
	}

}
