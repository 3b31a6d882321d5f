package com.dortaria.diffusion.statistics.handlers;

import java.util.Map;

/**
 * Generic interface for Metrics registry objects
 */
public interface StatisticsHandler<T> {

	/**
	 * Common prefix of this handler's metric names, such as server.clients.
	 */
	String getName();

	/**
	 * Map from full metric name to metric.
	 */
	Map<String, T> getMetrics();
}
