package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.stats.MessageStatistics;
import com.dortaria.diffusion.api.stats.Statistics;

/**
 * This interface is used to provide access to statistical information about a publisher.
 */
public interface PublisherStatistics
    extends Statistics {
    
    /**
     * This obtains the statistics of messages received from clients.
     * 
     * @return the client statistics for inbound stream.
     */
    MessageStatistics getInboundClientMessageStatistics();
    
    /**
     * This obtains the statistics of messages received from event publishers.
     * 
     * @return the event publisher statistics for inbound stream.
     */
    MessageStatistics getInboundEventPublisherMessageStatistics();
    
    /**
     * This obtains the statistics for the outbound stream.
     * 
     * @return the statistics for outbound stream.
     */
    MessageStatistics getOutboundMessageStatistics();
}
