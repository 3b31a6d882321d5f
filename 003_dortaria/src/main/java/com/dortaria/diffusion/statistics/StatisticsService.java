package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.dortaria.diffusion.statistics.reporters.StatisticsReporter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics managed service
 */
public class StatisticsService {

	/**
	 * Every method is a no-op, or returns null or false, while no support is set. close() keeps
	 * it, so the service can be started again; a failed start clears it.
	 */
	private static StatisticsServiceSupport theSupport = null;

	private static final Logger LOG = LoggerFactory.getLogger(StatisticsService.class);

	public static void setSupport( StatisticsServiceSupport support ) {
		theSupport = support;
	}

	public static boolean hasSupport() {
		return theSupport != null;
	}

	public static void start() {
		if( hasSupport() ) {
			try {
				theSupport.initialise();
				theSupport.startHandlers();
			} catch( APIException e ) {
				if( LOG.isWarnEnabled() )
					LOG.warn( I18nUtils.getText( "STATISTICS_SERVICE_START_ERROR" ), e );
				// A start failure closes and clears the support and is only logged. Callers of
				// start never see the exception, and later calls become no-ops.
				close();
				theSupport = null;
				// Don't rethrow
			}
		}
	}

	public static void startHandlers() {
		if( hasSupport() ) {
			theSupport.startHandlers();
		}
	}

	public static void startReporters() {
		if( hasSupport() ) {
			theSupport.startReporters();
		}
	}

	public static void close() {
		if( hasSupport() ) {
			theSupport.close();
		}
	}

	/**
	 * Retrieve the {@link MetricRegistry} for this service
	 *
	 * @return {@link MetricRegistry}
	 */
	public static MetricRegistry getRegistry() {
		// Returns null both before setSupport and after close.
		if( hasSupport() )
			return theSupport.getRegistry();
		else
			return null;
	}

	/**
	 * Register a new handler with this service
	 *
	 * @param handler new {@link StatisticsHandler}
	 * @throws Exception if the handler cannot be registered
	 */
	public static void registerHandler( StatisticsHandler handler )
			throws Exception {

		if( hasSupport() )
			theSupport.registerHandler( handler );
	}

	public static void removeHandler( StatisticsHandler handler ) {
		if( hasSupport() )
			theSupport.removeHandler( handler );
	}

	public static void loadReporter( ReporterConfig reporter )
			throws APIException {

		if( hasSupport() )
			theSupport.loadReporter( reporter );
	}

	/**
	 * Get {@link StatisticsHandler} with this name - may be <code>null</code>
	 *
	 * @param name
	 * @return {@link StatisticsHandler} - may be <code>null</code> if not
	 *         loaded
	 */
	public static StatisticsHandler getHandler( String name ) {
		if( hasSupport() )
			return theSupport.getHandler( name );
		else
			return null;
	}

	/**
	 * Get {@link StatisticsReporter} with this name - may be <code>null</code>
	 *
	 * @param name
	 * @return {@link StatisticsReporter} - may be <code>null</code> if not
	 *         loaded
	 */
	public static StatisticsReporter getReporter( String name ) {
		if( hasSupport() )
			return theSupport.getReporter( name );
		else
			return null;
	}

	/**
	 * Remove a {@link StatisticsReporter} from the service
	 *
	 * @param reporter
	 */
	public static void removeReporter( StatisticsReporter reporter ) {
		if( hasSupport() )
			theSupport.removeReporter( reporter );
	}

	public static void registerMetric( String name, Metric metric ) {
		if( hasSupport() )
			theSupport.registerMetric( name, metric );
	}

	public static boolean removeMetric( String name ) {
		// Returns false both when no metric was removed and when no support is set.
		if( hasSupport() )
			return theSupport.removeMetric( name );
		else
			return false;
	}

}
