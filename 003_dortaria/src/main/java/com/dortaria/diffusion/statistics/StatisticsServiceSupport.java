/*
 * Operations that StatisticsService forwards to its backing support: lifecycle (initialise, then
 * startHandlers and startReporters, then close), a shared metric registry, and handlers and
 * reporters looked up by name.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.dortaria.diffusion.statistics.reporters.StatisticsReporter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricRegistry;

/**
 * M is the metric type handlers hold and R the registry type reporters use; the implementation
 * shown binds them to Metric and MetricRegistry.
 */
public interface StatisticsServiceSupport<M, R> {

	void initialise()
		throws APIException;

	void startHandlers();
	void startReporters();

	void close();

	MetricRegistry getRegistry();

	void registerMetric( String name, Metric metric );

	boolean removeMetric( String name );

	StatisticsHandler<M> getHandler( String name );
	void registerHandler( StatisticsHandler<M> handler )
		throws Exception;
	boolean removeHandler( StatisticsHandler<M> handler );

	void loadReporter( ReporterConfig reporter )
		throws APIException;
	StatisticsReporter<R> getReporter( String name );
	boolean removeReporter( StatisticsReporter<R> reporter );

}
