/*
 * Management interface for the statistics controller, with one switch for the whole service and a
 * getter and setter pair for each of four aggregate groups; each description is published through
 * the annotations.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

@Description( "Interface for StatisticsService controller" )
@DocumentedMBean
public interface StatisticsServiceControllerMBean {

	@Description( "See if the server-wide Statistics service is enabled" )
	boolean isEnabled();

	@Description( "Set whether the Statistics service is enabled or not" )
	void setEnabled( boolean enabled );

	/**
	 * In the controller shown, the server group is the event publisher handler, and after a setter
	 * asks for true the getter reads false if loading failed.
	 */
	@Description( "See if aggregate statistics for Event Publishers are enabled" )
	boolean isServerStatisticsEnabled();

	@Description( "Enable or disable aggregate statistics for Event Publishers" )
	void setServerStatisticsEnabled( boolean enabled );

	@Description( "See if aggregate statistics for Clients are enabled" )
	boolean isClientStatisticsEnabled();

	@Description( "Enable or disable aggregate statistics for Clients" )
	void setClientStatisticsEnabled( boolean enabled );

	@Description( "See if aggregate statistics for Topics are enabled" )
	boolean isTopicStatisticsEnabled();

	@Description( "Enable or disable aggregate statistics for Topics" )
	void setTopicStatisticsEnabled( boolean enabled );

	@Description( "See if aggregate statistics for Publishers are enabled" )
	boolean isPublisherStatisticsEnabled();

	@Description( "Enable or disable aggregate statistics for Publishers" )
	void setPublisherStatisticsEnabled( boolean enabled );

}
