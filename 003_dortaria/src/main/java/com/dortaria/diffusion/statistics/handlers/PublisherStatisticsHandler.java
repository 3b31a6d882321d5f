/*
 * Counts loaded and started publishers. The constructor first replays every publisher already
 * known to Publishers as loaded and, if running, started, then registers for later lifecycle
 * events. Load and unregister move the loaded count, start and stop move the started count, and
 * when monitoring is enabled each start also starts that publisher's statistics.
 */
package com.dortaria.diffusion.statistics.handlers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.PublisherStatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.publisher.PublisherListener;
import com.dortaria.diffusion.statistics.StatisticsHandlerMBean;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StatisticsHandler} for Publisher statistics.
 */
public class PublisherStatisticsHandler
		implements StatisticsHandler<Metric>, MetricSet, PublisherListener, StatisticsHandlerMBean, Manageable {

	private final static Logger LOG = LoggerFactory.getLogger(PublisherStatisticsHandler.class);

	private final static String NAME = "server.publishers";
	private final static String MANAGEMENT_TYPE = "Statistics";
	private final static String MANAGEMENT_NAME = "Publisher Statistics Handler";

	/**
	 * Count of registered publishers.
	 */
	private final Counter loaded;

	/**
	 * Count of started publishers.
	 */
	private final Counter started;

	/**
	 * Is monitoring enabled for publishers.
	 */
	private volatile boolean enablePublishers;

	/**
	 * Constructor
	 * 
	 * @param config
	 *            Statistics handler config.
	 */
	public PublisherStatisticsHandler(PublisherStatisticsConfig config) {
		this.enablePublishers = config.isInstanceMonitoringEnabled();
		this.loaded = new Counter();
		this.started = new Counter();
		// metrics is declared further down, but field initializers run before the constructor
		// body, so the map already exists here.
		this.metrics.put("server.publishers.loaded", loaded);
		this.metrics.put("server.publishers.started", started);

		// Setup existing publishers
		for (Publisher publisher : Publishers.getPublishers()) {
			// Replaying through the listener methods applies the same rules to existing and later
			// publishers, including starting statistics when monitoring is enabled.
			this.publisherLoaded(publisher);
			if (publisher.isStarted()) {
				this.publisherStarted(publisher);
			}
		}

		// Listen for events.
		try {
			Publishers.addEventListener(this);
		} catch (APIException e) {
			// If registration fails, only the replayed counts remain and later lifecycle changes
			// go uncounted.
			LOG.debug("Failed to add PublisherStatisticsHandler as publisher event listener", e);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void publisherLoaded(Publisher publisher) {
		loaded.inc();
	}

	@Override
	public void publisherStarted(Publisher publisher) {
		started.inc();
		// Checked at start time only; toggling the flag does not touch publishers already running.
		if (enablePublishers) {
			publisher.startStatistics();
		}
	}

	@Override
	public void publisherStopped(Publisher publisher) {
		// Stopping leaves statistics running; they are stopped only when the publisher is
		// unregistered.
		started.dec();
	}

	@Override
	public void publisherUnregistered(Publisher publisher) {
		loaded.dec();
		// Called regardless of the monitoring flag, so statistics started while monitoring was on
		// are stopped even after it is turned off.
		publisher.stopStatistics();
	}

	private final HashMap<String, Metric> metrics = new HashMap<String, Metric>();

	@Override
	public Map<String, Metric> getMetrics() {
		return metrics;
	}

	@Override
	public String getManagementType() {
		return MANAGEMENT_TYPE;
	}

	@Override
	public String getManagementName() {
		return MANAGEMENT_NAME;
	}

	@Override
	public boolean isInstanceStatisticsEnabled() {
		return enablePublishers;
	}

	@Override
	public void setInstanceStatisticsEnabled(boolean enablePublishers) {
		this.enablePublishers = enablePublishers;
	}

}
