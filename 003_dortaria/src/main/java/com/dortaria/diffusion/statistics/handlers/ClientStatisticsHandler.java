/*
 * Counts client connections server-wide as metrics. The handler registers itself with
 * ServerEventManager, and each connect and close callback updates a concurrent counter, connect
 * and disconnect meters, a high-water mark, and a per-connection-type counter created on first
 * use. getMetrics assembles these into a fresh name-to-metric map on each call. The management
 * setter decides whether per-client statistics are started for clients that connect afterwards.
 */
package com.dortaria.diffusion.statistics.handlers;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.statistics.StatisticsHandlerMBean;
import com.dortaria.diffusion.statistics.StatisticsService;
import com.dortaria.diffusion.utils.EscapeChars;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StatisticsHandler} for Client statistics
 */
public final class ClientStatisticsHandler extends DefaultClientListener
		implements StatisticsHandler<Metric>, MetricSet, StatisticsHandlerMBean, Manageable {

	private final static Logger LOG = LoggerFactory.getLogger(ClientStatisticsHandler.class);

	private final static String NAME = "server.clients";
	private final static String MANAGEMENT_TYPE = "Statistics";
	private final static String MANAGEMENT_NAME = "Client Statistics Handler";

	/**
	 * Keep track of the number of current clients connected
	 */
	private final Counter concurrent = new Counter();

	/**
	 * Keep track of the maximum number of clients connected at one time.
	 */
	private final AtomicLong concurrentMax = new AtomicLong(0);

	private final Meter connections = new Meter();

	private final Meter disconnections = new Meter();

	/**
	 * Read on every connect and written by the management setter from other threads, hence
	 * volatile; a change affects only clients that connect later, since clientConnected is the
	 * only place that checks it.
	 */
	private volatile boolean enableClients;

	/**
	 * Keyed by connection type id; entries are only added, in getConnectionCounter, and never
	 * removed, so a type's count keeps its history.
	 */
	private final Map<Integer, Counter> connectionTypes = new ConcurrentHashMap<>();

	/**
	 * Constructor
	 *
	 * @param config
	 *            to configure this handler.
	 */
	public ClientStatisticsHandler(ClientStatisticsConfig config) {
		this.enableClients = config.isInstanceMonitoringEnabled();
		try {
			// If registration fails the handler still exists but gets no connect or close
			// callbacks, so all its metrics stay at zero; the failure is logged only at debug
			// level.
			ServerEventManager.addListener(this, null, -1);
		} catch (APIException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Unable to start Client Statistics handler", e);
			}
		}

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void clientConnected(Client client) {
		// Get the counter for connections of this type
		final Counter connectionCount = getConnectionCounter(client);
		connectionCount.inc();

		connections.mark();

		concurrent.inc();
		// Raises the high-water mark without a lock by retrying the compare-and-set until it
		// succeeds or another thread has stored a value at least as large. Example: current 7, max
		// 5; if another thread sets max to 8 first, the CAS fails, max is reread as 8 and the loop
		// stops.
		final long current = concurrent.getCount();
		long max = concurrentMax.get();
		while (current > max && !concurrentMax.compareAndSet(max, current)) {
			max = concurrentMax.get();
		}
		if (enableClients) {
			client.startStatistics();
		}
	}

	@Override
	public void clientClosed(Client client) {
		// Close does not consult enableClients, so statistics started while the flag was on are
		// still stopped after it is turned off.
		concurrent.dec();
		disconnections.mark();
		client.stopStatistics();
	}

	/**
	 * Synchronized so the check-then-put is atomic: two clients of a new type connecting together
	 * get the same Counter, and it is registered with StatisticsService once. The cast assumes the
	 * connection type is a ConnectionTypeImpl; any other implementation throws ClassCastException.
	 */
	private synchronized Counter getConnectionCounter(Client client) {
		ConnectionTypeImpl connectionType = (ConnectionTypeImpl) client.getConnectionType();
		Integer typeID = Integer.valueOf(connectionType.getId());

		Counter count = connectionTypes.get(typeID);
		if (count == null) {
			count = new Counter();
			connectionTypes.put(typeID, count);
			final String name = getConnectionCounterName(connectionType);
			StatisticsService.registerMetric(name, count);
		}
		return count;
	}

	private String getConnectionCounterName(ConnectionTypeImpl connectionType) {
		// A type whose display name is X yields server.clients.types.X.count; getMetrics builds
		// the same name, so the registered metric and the MetricSet entry agree.
		return "server.clients.types." + getDisplayName(connectionType) + ".count";
	}

	/**
	 * A leading '.' is escaped so it does not act as a name separator.
	 */
	private String getDisplayName(ConnectionTypeImpl connectionType) {
		String result = connectionType.getDisplayName();
		// Requires a non-empty display name, since charAt(0) throws on an empty one; only the
		// first character is escaped, and later dots are kept.
		char ch = result.charAt(0);
		if (ch == '.') {
			return EscapeChars.urlEncode(ch) + result.substring(1);
		}
		return result;
	}

	@Override
	public Map<String, Metric> getMetrics() {
		// A new map per call, so callers cannot alter the handler's state through it; the Gauge
		// reads concurrentMax on each getValue rather than capturing it now.
		final HashMap<String, Metric> metrics = new HashMap<>();
		metrics.put("server.clients.concurrent", concurrent);
		metrics.put("server.clients.concurrent_max", new Gauge<Long>() {

			@Override
			public Long getValue() {
				return concurrentMax.get();
			}

		});
		metrics.put("server.clients.connections", connections);
		metrics.put("server.clients.disconnections", disconnections);

		// Deal with each connection type
		for (Map.Entry<Integer, Counter> entry : connectionTypes.entrySet()) {
			ConnectionType connectionType = DiffusionVM.INSTANCE.getConnectionTypes()
					.getById(entry.getKey().intValue());
			// Type ids that no longer resolve are left out of the result, though their counters
			// stay in connectionTypes.
			if (connectionType != null) {
				final String name = getConnectionCounterName((ConnectionTypeImpl) connectionType);
				metrics.put(name, entry.getValue());
			}
		}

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
		return this.enableClients;
	}

	@Override
	public void setInstanceStatisticsEnabled(boolean enabled) {
		this.enableClients = enabled;
	}
}
