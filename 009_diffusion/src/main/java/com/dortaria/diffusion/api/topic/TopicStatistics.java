/*
 * Adds a subscriber total and outbound message counts and sizes to the inherited start-time and
 * uptime statistics.
 */
package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.stats.MessageStatistics;
import com.dortaria.diffusion.api.stats.Statistics;

public interface TopicStatistics extends Statistics{
	
	public Long getTotalNumberOfSubscribers();
	
	public MessageStatistics getOutboundMessageStatistics();

}
