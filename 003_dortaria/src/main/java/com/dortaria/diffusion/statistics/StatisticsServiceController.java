/*
 * Turns the statistics configuration into live handlers and exposes the switches as a management
 * bean. Each of the four groups (topic, client, publisher, and event publisher as "server") has a
 * lazily created handler held here. Enabling a group writes its flag, loads the handler into
 * StatisticsService and registers it for management, then overwrites the flag with whether loading
 * worked. Disabling a group removes and unregisters the handler. The master switch starts or
 * closes the whole StatisticsService, and flag changes land in the config object passed in, so
 * anything else holding it sees them.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.handlers.ClientStatisticsHandler;
import com.dortaria.diffusion.statistics.handlers.EventPublisherStatisticsHandler;
import com.dortaria.diffusion.statistics.handlers.PublisherStatisticsHandler;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.dortaria.diffusion.statistics.handlers.TopicStatisticsHandler;
import com.yammer.metrics.Metric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatisticsServiceController
	implements Manageable, StatisticsServiceControllerMBean {

	private static final Logger LOG =
		LoggerFactory.getLogger( StatisticsServiceController.class );

	private static final String MANAGEMENT_TYPE = "Statistics";

	private static final String MANAGEMENT_NAME = "Statistics Controller";

	private final StatisticsConfig config;

	/**
	 * Handler fields start null and are created on first load, then reused across disable and
	 * enable, so each group keeps one handler instance and its metric objects.
	 */
	private TopicStatisticsHandler topics;

	private ClientStatisticsHandler clients;

	private PublisherStatisticsHandler publishers;

	private EventPublisherStatisticsHandler events;

	public StatisticsServiceController( StatisticsConfig config ) {
		this.config = config;
	}

	@Override
	public String getManagementType() {
		return MANAGEMENT_TYPE;
	}

	@Override
	public String getManagementName() {
		return MANAGEMENT_NAME;
	}

	/**
	 * Applies each stored group flag: true loads the handler, false removes it, which is a no-op
	 * for a handler never created.
	 */
	public void loadDefaultHandlers() {
			setTopicStatisticsEnabled( config.getTopicStatistics().isEnabled() );
			setClientStatisticsEnabled( config.getClientStatistics().isEnabled() );
			setServerStatisticsEnabled( config.getServerStatistics().isEnabled() );
			setPublisherStatisticsEnabled( config.getPublisherStatistics().isEnabled() );
	}

	public boolean loadServerStatistics() {
		if( events == null ) {
			events = new EventPublisherStatisticsHandler( config.getServerStatistics() );
		}
		// A handler already registered under the same name counts as loaded, so a repeated enable
		// registers nothing twice. With no support set, getHandler returns null and loadHandler
		// still reports success.
		if( StatisticsService.getHandler( events.getName() ) != null ) {
			return true;
		}
		return loadHandler( "Event Publisher Statistics", events );
	}

	/**
	 * Removes the topic handler without touching the stored topic flag.
	 */
	public void removeTopicStatistics( ) {
		removeHandler( topics );
	}

	public boolean loadTopicStatistics() {
		if( topics == null ) {
			topics = new TopicStatisticsHandler(
				config.getTopicStatistics() );
		}
		if( StatisticsService.getHandler( topics.getName() ) != null ) {
			return true;
		}
		return loadHandler( "Topic Statistics", topics );
	}

	public boolean loadPublisherStatistics() {
		if( publishers == null ) {
			publishers = new PublisherStatisticsHandler(
				config.getPublisherStatistics());
		}
		if( StatisticsService.getHandler( publishers.getName() ) != null ) {
			return true;
		}
		return loadHandler( "Publisher Statistics", publishers );
	}

	public boolean loadClientStatistics() {
		if( clients == null ) {
			clients = new ClientStatisticsHandler( config.getClientStatistics() );
		}
		if( StatisticsService.getHandler( clients.getName() ) != null ) {
			return true;
		}
		return loadHandler( "Client Statistics", clients );
	}

	@Override
	public boolean isEnabled() {
		return config.isEnabled();
	}

	@Override
	public void setEnabled( boolean enabled ) {
		// Unchanged requests return early, so enabling twice does not start handlers and reporters
		// twice.
		if( isEnabled() == enabled )
			return;
		// The flag is stored before the start calls because the support implementation shown
		// builds this controller on its own config and skips startHandlers and startReporters
		// while that config reads disabled.
		config.setEnabled( enabled );

		if( enabled ) {

			StatisticsService.startHandlers();
			StatisticsService.startReporters();

		} else {
			// Each created handler is removed and unregistered before the service is closed; group
			// flags keep their values, so a later enable reloads the same groups.
			removeHandler( topics );
			removeHandler( events );
			removeHandler( clients );
			removeHandler( publishers );
			StatisticsService.close();
		}

	}

	@Override
	public boolean isServerStatisticsEnabled() {
		return config.getServerStatistics().isEnabled();
	}

	@Override
	public void setServerStatisticsEnabled( boolean enabled ) {
		config.getServerStatistics().setEnabled( enabled );

		if( enabled ) {
			// The group flag is first set true, then replaced by the load result, so a failed
			// registration leaves the group reported as disabled; the other three setters follow
			// the same pattern.
			config.getServerStatistics().setEnabled( loadServerStatistics() );
		} else {
			removeHandler( events );
		}
	}

	@Override
	public boolean isClientStatisticsEnabled() {
		return config.getClientStatistics().isEnabled();
	}

	@Override
	public void setClientStatisticsEnabled( boolean enabled ) {
		config.getClientStatistics().setEnabled( enabled );

		if( enabled ) {
			config.getClientStatistics().setEnabled( loadClientStatistics() );
		} else {
			removeHandler( clients );
		}
	}

	@Override
	public boolean isTopicStatisticsEnabled() {
		return config.getTopicStatistics().isEnabled();
	}

	@Override
	public void setTopicStatisticsEnabled( boolean enabled ) {
		config.getTopicStatistics().setEnabled( enabled );

		if( enabled ) {
			config.getTopicStatistics().setEnabled( loadTopicStatistics() );
		} else {
			removeHandler( topics );
		}
	}

	@Override
	public boolean isPublisherStatisticsEnabled() {
		return config.getPublisherStatistics().isEnabled();
	}

	@Override
	public void setPublisherStatisticsEnabled( boolean enabled ) {
		config.getPublisherStatistics().setEnabled( enabled );

		if( enabled ) {
			config.getPublisherStatistics().setEnabled( loadPublisherStatistics() );
		} else {
			removeHandler( publishers );
		}
	}

	private boolean loadHandler( String name, StatisticsHandler<Metric> handler ) {
		try {
			// A failed registration is logged as a warning and skips the MBean
			// registration; the caller then stores the group flag as disabled.
			StatisticsService.registerHandler( handler );
		} catch( Exception e ) {
			LOG.warn( "Failed to register Statistics Handler {}", name, e );
			return false;
		}

		// The handler must also implement Manageable, or this cast throws ClassCastException,
		// which is not caught here.
		ManagementService.registerAnnotated(
				(Manageable)handler, StatisticsHandlerMBean.class );
		return true;
	}

	private void removeHandler( StatisticsHandler<Metric> handler ) {
		// Null means the group's handler was never created, so there is nothing to remove.
		if( handler != null ) {
			StatisticsService.removeHandler( handler );
			ManagementService.unregister( (Manageable)handler );
		}
	}

}
