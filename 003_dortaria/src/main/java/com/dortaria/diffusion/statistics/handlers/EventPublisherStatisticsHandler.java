/*
 * Tracks event publisher connections server-wide. The handler subscribes to ServerEventManager,
 * and accept and close callbacks update a concurrent counter and connect and disconnect meters
 * held in a fixed map built by the constructor. When instance monitoring is enabled it also starts
 * statistics on each accepted connection and records it, so close stops statistics only on
 * connections this handler started.
 */
package com.dortaria.diffusion.statistics.handlers;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ServerStatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.StatisticsHandlerMBean;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * InstanceStatisticsHandler for EventPublishers
 */
public class EventPublisherStatisticsHandler
		implements StatisticsHandler<Metric>, EventConnectionListener, StatisticsHandlerMBean, Manageable, MetricSet {

	private final static String NAME = "server.eventpublishers";
	private final static String MANAGEMENT_TYPE = "Statistics";
	private final static String MANAGEMENT_NAME = "Event Publisher Statistics Handler";

	/**
	 * Is monitoring enabled for all event publishers.
	 */
	private volatile boolean instancesEnabled;

	/**
	 * Count of the number of concurrent event publisher connections.
	 */
	private final Counter concurrent = new Counter();

	private final Meter connections = new Meter();

	private final Meter disconnections = new Meter();

	/**
	 * Event connections whose statistics were started by this handler.
	 */
	private final Set<EventConnection> statisticsStarted =
			Collections.newSetFromMap(new ConcurrentHashMap<EventConnection, Boolean>());

	/**
	 * Filled once in the constructor and returned as-is by getMetrics, so every caller sees the
	 * same three metric instances.
	 */
	private final Map<String, Metric> metrics = new HashMap<String, Metric>();

	public EventPublisherStatisticsHandler(ServerStatisticsConfig config) {
		this.instancesEnabled = config.isInstanceMonitoringEnabled();

		metrics.put("server.eventpublishers.concurrent", concurrent);
		metrics.put("server.eventpublishers.connections", connections);
		metrics.put("server.eventpublishers.disconnections", disconnections);

		try {
			ServerEventManager.addListener(this, null, -1);
		} catch (APIException e) {
			// A failed registration leaves the handler without accept or close callbacks; the
			// error goes only to standard error.
			e.printStackTrace();
		}

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Map<String, Metric> getMetrics() {
		return metrics;
	}

	@Override
	public void eventConnectionAccepted(EventConnection eventConnection) {
		concurrent.inc();
		connections.mark();
		try {
			// The counters are updated before this block, so a Throwable from startStatistics
			// still leaves the connection counted. The connection is recorded only after
			// startStatistics returns, so a failed start is never stopped later.
			if (instancesEnabled) {
				eventConnection.startStatistics();
				statisticsStarted.add(eventConnection);
			}
		} catch (Throwable ignore) {
		}

	}

	@Override
	public void eventConnectionClosed(EventConnection eventConnection) {
		concurrent.dec();
		disconnections.mark();
		try {
			// remove returns true only for a connection recorded at accept, so turning monitoring
			// off later still stops statistics that were started, and connections accepted while
			// it was off are left alone.
			if (statisticsStarted.remove(eventConnection)) {
				eventConnection.stopStatistics();
			}
		} catch (Throwable ignore) {
		}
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
		return instancesEnabled;
	}

	@Override
	public void setInstanceStatisticsEnabled(boolean enabled) {
		// Affects only connections accepted after the change.
		instancesEnabled = enabled;
	}

}
