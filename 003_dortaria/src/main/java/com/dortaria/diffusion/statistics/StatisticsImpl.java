package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.stats.Statistics;

/**
 * Base of the statistics of an entity, timed from {@link #startTiming()}
 * until {@link #stopTiming()}.
 */
public abstract class StatisticsImpl implements Statistics {
	private volatile long theStartTime;
	/**
	 * Zero while the entity is running.
	 */
	private volatile long theStopTime;

	/**
	 * Constructor.
	 */
	protected StatisticsImpl() {
	}

	/**
	 * Start timing the entity.
	 */
	public void startTiming() {
		theStartTime = TimeService.getCurrentTimeMillis();
		theStopTime = 0;
	}

	/**
	 * Stop timing the entity. The uptime stays at the time it was stopped.
	 */
	public void stopTiming() {
		theStopTime = TimeService.getCurrentTimeMillis();
	}

	public long getStartTimeMillis() {
		return theStartTime;
	}

	public long getUptimeMillis() {
		final long start = theStartTime;
		if (start == 0) {
			return 0;
		}
		final long stop = theStopTime;
		return (stop == 0 ? TimeService.getCurrentTimeMillis() : stop) - start;
	}

	public String getUptime() {
		return Utils.formatElapsedTime(getUptimeMillis());
	}
}
