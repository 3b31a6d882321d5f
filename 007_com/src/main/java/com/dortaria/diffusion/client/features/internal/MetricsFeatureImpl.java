/*
 * Implements the metrics feature by turning each call into one command sent through a service
 * reference. The constructor looks up every reference once from the internal session's service
 * locator. Each method passes its argument straight through as the command's request, or null
 * where the request type is Void, and returns the resulting future. The two fetch methods add one
 * step that maps the list wrapper sent back by the service to its plain list of collectors. The
 * eight final references are the only state.
 */
package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;

import java8.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of the {@link MetricsFeature}.
 * 
 */
@Immutable
public final class MetricsFeatureImpl extends AbstractFeature implements MetricsFeature {

	/**
	 * The type parameters give each operation's request and response types, so Void on the left
	 * means the command carries no request value.
	 */
	private final ServiceReference<Void, SessionMetricCollectorList> fetchSessionMetricCollectors;
	private final ServiceReference<SessionMetricCollector, ErrorReportList> putSessionMetricCollector;
	private final ServiceReference<String, Void> removeSessionMetricCollector;

	private final ServiceReference<Void, TopicMetricCollectorList> fetchTopicMetricCollectors;
	private final ServiceReference<TopicMetricCollector, Void> putTopicMetricCollector;
	private final ServiceReference<String, Void> removeTopicMetricCollector;

	private final ServiceReference<Void, ServerMetrics> getServerMetrics;
	private final ServiceReference<String, MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics;

	/**
	 * Constructor
	 */
	public MetricsFeatureImpl(Session session, InternalSession internalSession) {
		super(session, internalSession);

		// Every lookup happens here, once, so each method later only sends a command on a
		// reference it already holds.
		final ServiceLocator services = internalSession.getServiceLocator();

		fetchSessionMetricCollectors = services.obtainService(StandardServices.FETCH_SESSION_METRIC_COLLECTORS);
		putSessionMetricCollector = services.obtainService(StandardServices.PUT_SESSION_METRIC_COLLECTOR);
		removeSessionMetricCollector = services.obtainService(StandardServices.REMOVE_SESSION_METRIC_COLLECTOR);

		fetchTopicMetricCollectors = services.obtainService(StandardServices.FETCH_TOPIC_METRIC_COLLECTORS);
		putTopicMetricCollector = services.obtainService(StandardServices.PUT_TOPIC_METRIC_COLLECTOR);
		removeTopicMetricCollector = services.obtainService(StandardServices.REMOVE_TOPIC_METRIC_COLLECTOR);

		getServerMetrics = services.obtainService(StandardServices.GET_SERVER_METRICS);
		getMeasuredEntityClassMetrics = services
				.obtainService(StandardServices.GET_MEASURED_ENTITY_CLASS_METRICS);
	}

	@Override
	public CompletableFuture<List<SessionMetricCollector>> fetchSessionMetricCollectors() {
		// The request is null because this service takes Void; thenApply unwraps the
		// SessionMetricCollectorList into its List, and if the command fails the returned future
		// fails too, without getCollectors being called.
		return fetchSessionMetricCollectors.sendCommand(null).thenApply(SessionMetricCollectorList::getCollectors);
	}

	@Override
	public CompletableFuture<ErrorReportList> putSessionMetricCollector(SessionMetricCollector collector) {
		// The future completes with the ErrorReportList sent back by the service, so errors in the
		// definition reach the caller as a value; the topic put completes with no value.
		return putSessionMetricCollector.sendCommand(collector);
	}

	@Override
	public CompletableFuture<Void> removeSessionMetricCollector(String name) {
		return removeSessionMetricCollector.sendCommand(name);
	}

	@Override
	public CompletableFuture<List<TopicMetricCollector>> fetchTopicMetricCollectors() {
		// Unwraps the result the same way as the session fetch, using TopicMetricCollectorList.
		return fetchTopicMetricCollectors.sendCommand(null).thenApply(TopicMetricCollectorList::getCollectors);
	}

	@Override
	public CompletableFuture<Void> putTopicMetricCollector(TopicMetricCollector collector) {
		return putTopicMetricCollector.sendCommand(collector);
	}

	@Override
	public CompletableFuture<Void> removeTopicMetricCollector(String name) {
		return removeTopicMetricCollector.sendCommand(name);
	}

	@Override
	public CompletableFuture<ServerMetrics> getServerMetrics() {
		// The request type is Void, so null is sent, and the ServerMetrics response is returned
		// unchanged.
		return getServerMetrics.sendCommand(null);
	}

	@Override
	public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
			String measuredEntityClassName) {
		// The class name is sent exactly as given as the request string.
		return getMeasuredEntityClassMetrics.sendCommand(measuredEntityClassName);
	}

}
