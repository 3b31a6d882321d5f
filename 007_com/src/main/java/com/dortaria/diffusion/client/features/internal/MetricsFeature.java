package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * A {@link Feature} for obtaining metrics.
 * 
 */
public interface MetricsFeature extends Feature {

	/**
	 * @return The list of all the session metric collectors.
	 */
	CompletableFuture<List<SessionMetricCollector>> fetchSessionMetricCollectors();

	/**
	 * Sets the definition of a session metrics collector.
	 * 
	 * @param collector
	 *            The new definition of a metrics collector.
	 * @return any errors reported for the collector
	 */
	CompletableFuture<ErrorReportList> putSessionMetricCollector(SessionMetricCollector collector);

	/**
	 * Removes a session metrics collector.
	 * 
	 * @param name
	 *            The name of the metrics collector to remove.
	 */
	CompletableFuture<Void> removeSessionMetricCollector(String name);

	/**
	 * @return The list of all the topic metric collectors.
	 */
	CompletableFuture<List<TopicMetricCollector>> fetchTopicMetricCollectors();

	/**
	 * Sets the definition of a topic metrics collector.
	 * 
	 * @param collector
	 *            The new metrics collector.
	 */
	CompletableFuture<Void> putTopicMetricCollector(TopicMetricCollector collector);

	/**
	 * Removes a topic metrics collector.
	 * 
	 * @param name
	 *            The name of the metrics collector to remove.
	 */
	CompletableFuture<Void> removeTopicMetricCollector(String name);

	/**
	 * @return The metrics for the server.
	 */
	CompletableFuture<ServerMetrics> getServerMetrics();

	/**
	 * 
	 * @param measuredEntityClass
	 *            The name of the measured entity class
	 * 
	 * @return The aggregate measured metrics for the specified entity class
	 */
	CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String measuredEntityClass);
}
