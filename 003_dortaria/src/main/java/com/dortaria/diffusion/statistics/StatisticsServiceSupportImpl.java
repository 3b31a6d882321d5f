/*
 * Default backing for StatisticsService, built on one shared MetricRegistry plus handler and
 * reporter maps keyed by name. initialise must run first: it reads the server statistics config
 * and registers a StatisticsServiceController, which later loads the default handlers back through
 * StatisticsService into this object. Handlers add their metrics to the registry when registered
 * and take them out when removed. Reporters are built from config, started against the registry,
 * and stopped on removal or close, and several operations do nothing while the config reads
 * disabled.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.dortaria.diffusion.statistics.reporters.JmxReporter;
import com.dortaria.diffusion.statistics.reporters.StatisticsReporter;
import com.dortaria.diffusion.statistics.reporters.TopicReporter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricRegistry;
import com.yammer.metrics.MetricSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsServiceSupportImpl
	implements StatisticsServiceSupport<Metric, MetricRegistry> {

	private static final String REPORTER_CLASSNAME_PROP =
		"statistics.reporter.classname";

	private static final Logger LOG =
		LoggerFactory.getLogger( StatisticsServiceSupportImpl.class );

	private final MetricRegistry registry;

	/**
	 * Null until initialise runs; startHandlers, startReporters, registerMetric, removeMetric and
	 * removeReporter read it, so calling them earlier throws NullPointerException.
	 */
	private StatisticsConfig config;

	private StatisticsServiceController controller;

	/**
	 * Both maps are keyed by getName() and filled with putIfAbsent, so only the first object under
	 * a name is kept.
	 */
	private final ConcurrentMap<String, StatisticsReporter<MetricRegistry>> reporters =
			new ConcurrentHashMap<>();

	private final ConcurrentMap<String, StatisticsHandler<Metric>> handlers =
			new ConcurrentHashMap<>();

	public StatisticsServiceSupportImpl() {
		this.registry = new MetricRegistry( "com.dortaria.diffusion.statistics" );
	}

	public StatisticsServiceSupportImpl( MetricRegistry registry ) {
		this.registry = registry;
	}

	@Override
	public void initialise()
		throws APIException {

		// The controller is built on this same config object, so flags it changes are the ones the
		// checks in this class read.
		config = ConfigManager.getServerConfig().getStatistics();

		controller = new StatisticsServiceController( config );
		ManagementService.registerAnnotated(
			controller, StatisticsServiceControllerMBean.class );
    }

	@Override
	public void startHandlers() {
		if( config.isEnabled() )
			controller.loadDefaultHandlers();
	}

	@Override
	public void startReporters() {
		if( config.isEnabled() )
			loadDefaultReporters();
	}

	@Override
	public synchronized void close() {

		// removeHandler deletes from the map being iterated; ConcurrentHashMap iterators tolerate
		// this without ConcurrentModificationException.
		for( StatisticsHandler<Metric> handler : handlers.values() )
			removeHandler( handler );

		for( StatisticsReporter<MetricRegistry> reporter : reporters.values() )
			removeReporter( reporter );

		// Empties whatever the loops left behind, such as reporters kept because removeReporter
		// does nothing while statistics are disabled; those are stopped first.
		handlers.clear();
		for( StatisticsReporter<MetricRegistry> reporter : reporters.values() )
			reporter.stop( getRegistry() );
		reporters.clear();
	}

	protected void loadDefaultReporters() {

		// Each configured reporter is loaded on its own: a failure is logged at info level and the
		// loop moves on.
		for( ReporterConfig reporterConfig : config.getReporters() ) {
			try {
				loadReporter( reporterConfig );
			} catch( APIException e ) {
				if( LOG.isInfoEnabled() )
					LOG.info( I18nUtils.getText( "STATISTICS_SERVICE_FAILED_TO_LOAD_REPORTER" ),
							reporterConfig.getName(), e );
			}
		}
	}

	@Override
	public void loadReporter( ReporterConfig reportConfig )
		throws APIException {

		// A disabled reporter config is skipped without error.
		if( reportConfig.isEnabled() ) {
			StatisticsReporter<MetricRegistry> reporter = null;
			ReporterConfig.Type type = reportConfig.getType();
			if( type == null ) {
				throw new APIException(
					"No Type defined for Reporter: "
						+ reportConfig.getName() );
			}
			// There is no default branch, so a type not listed leaves reporter null and ends in
			// the "Could not create" exception below.
			switch( type ) {
				case TOPIC:
					reporter = new TopicReporter();
					break;
				case JMX:
					reporter = new JmxReporter();
					break;
				case CUSTOM:
					reporter = loadReporterFromClass( reportConfig );
			}

			if( reporter == null ) {
				throw new APIException(
					"Could not create Reporter: "
						+ reportConfig.getName() );
			}

			reporter.setConfig( reportConfig );
			if( LOG.isInfoEnabled() )
				LOG.info( I18nUtils.getText( "STATISTICS_REGISTERING_REPORTER" ),
						reporter.getName() );
			// Failures here, such as a duplicate name, are logged and swallowed, so callers only
			// see missing-type and creation errors.
			try {
				registerAndStartReporter( reporter );
			} catch( APIException e ) {
				if( LOG.isWarnEnabled() )
					LOG.warn( I18nUtils.getText( "STATISTICS_REGISTERING_REPORTER_FAILURE" ),
						reporter.getName(), e );
				// Not re-thrown
			}
		}
	}

	private StatisticsReporter<MetricRegistry> loadReporterFromClass(
			ReporterConfig config
			)
		throws APIException {

		PropertyConfig property =
			config.getProperty( REPORTER_CLASSNAME_PROP );

		if( property == null ) {
			throw new APIException(
				"No Classname defined for Reporter: "
					+ config.getName() );
		}

		final String className = property.getValue();
		if( className == null || className.isEmpty() ) {
			throw new APIException(
				"No Classname defined for Reporter: "
					+ config.getName() );
		}

		// The class needs an accessible no-argument constructor; a loaded class that is not a
		// StatisticsReporter fails the cast with ClassCastException, which the last catch turns
		// into an APIException.
		try {
			Class<?> reporterClass = Class.forName( className );
			return (StatisticsReporter<MetricRegistry>)reporterClass
					.newInstance();

		} catch( ClassNotFoundException e ) {
			throw new APIException(
				"Unable to find Reporter class: " + className, e );
		} catch( IllegalAccessException e ) {
			throw new APIException(
				"Could not access Reporter class: " + className, e );
		} catch( InstantiationException e ) {
			throw new APIException(
				"Could not instantiate Reporter", e );
		} catch( Exception e ) {
			throw new APIException( "Could not instantiate Reporter", e );
		}
	}

	private void registerAndStartReporter(
			StatisticsReporter<MetricRegistry> reporter
			)
		throws APIException {

		// The name is claimed before start, so a second reporter with a taken name is rejected
		// without being started and the first keeps running.
		if( reporters.putIfAbsent( reporter.getName(), reporter ) != null ) {
			throw new APIException( "Reporter already exists with name: "
					+ reporter.getName() );
		}
		reporter.start( getRegistry() );
		if( LOG.isInfoEnabled() )
			LOG.info( I18nUtils.getText( "STATISTICS_REPORTER_STARTED" ),
					reporter.getName() );
	}

	@Override
	public StatisticsReporter<MetricRegistry> getReporter( String name ) {
		return reporters.get( name );
	}

	@Override
	public StatisticsHandler<Metric> getHandler( String name ) {
		return handlers.get( name );
	}

	@Override
	public MetricRegistry getRegistry() {
		return registry;
	}

	@Override
	public void registerMetric( String name, Metric metric ) {
		// Registrations are dropped silently while statistics are disabled.
		if( config.isEnabled() )
			registry.register( name, metric );
	}

	@Override
	public boolean removeMetric( String name ) {
		if( config.isEnabled() )
			return registry.remove( name );
		else
			return false;
	}

	@Override
	public void registerHandler( StatisticsHandler<Metric> handler )
			throws Exception {

		// A handler whose name is taken is ignored without error, and the controller then treats
		// its group as loaded. The handler must implement MetricSet, or the ClassCastException
		// propagates and the controller's loadHandler logs it and returns false.
		if( handlers.putIfAbsent( handler.getName(), handler ) == null ) {
			registry.registerAll( (MetricSet)handler );
		}
	}

	@Override
	public boolean removeHandler( StatisticsHandler<Metric> handler ) {
		// Every registry entry named by a key of the handler's metrics map is removed, even if the
		// handler was not in the map; the result says whether it was. This runs whether or not
		// statistics are enabled.
		Map<String, Metric> metrics =
				handler.getMetrics();
		if( metrics != null && !metrics.isEmpty() ) {
			for( String key : metrics.keySet() )
				registry.remove( key );
		}
		return handlers.remove( handler.getName() ) != null;
	}

	@Override
	public boolean removeReporter( StatisticsReporter<MetricRegistry> reporter ) {
		// Only the instance stored under the name is stopped, which may differ from the argument
		// if another reporter holds that name.
		if( config.isEnabled() ) {
			StatisticsReporter<MetricRegistry> removed = reporters.remove(
					reporter.getName() );
			if( removed != null )
				removed.stop( getRegistry() );
			return removed != null;
		} else
			return false;
	}

}
