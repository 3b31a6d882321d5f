package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.PublisherStatistics;
import com.dortaria.diffusion.api.stats.MessageStatistics;
import com.dortaria.diffusion.statistics.MessageStatisticsImpl;
import com.dortaria.diffusion.statistics.StatisticsImpl;

/**
 * Statistics collected from a Publisher during processing
 */
public final class PublisherStatisticsImpl extends StatisticsImpl
								implements PublisherStatistics {
	
	/**
	 * Statistics for messages from clients
	 */
	private MessageStatisticsImpl theMessageFromClientStats = 
							new MessageStatisticsImpl();
	
	/**
	 * Statistics for messages from Event Publishers
	 */
	private MessageStatisticsImpl theMessageFromEventPublisherStats =
							new MessageStatisticsImpl();
	
	/**
	 * Statistics for outbound messages
	 */
	private MessageStatisticsImpl theOutboundMessageStats =
								new MessageStatisticsImpl();
	
	public PublisherStatisticsImpl(BasePublisher publisher) {
	}
	
	/**
	 * Log a message that has been received from a client
	 * @param message	A message sent from a Client
	 */
	public void logMessageFromClient(TopicMessage message) {
		// Client, Event Publisher and outbound messages each go to a separate statistics object,
		// so their figures never mix.
		theMessageFromClientStats.logMessage(message);
	}
	
	/**
	 * Log a message that has been sent to a Publisher from an Event Publisher
	 * @param message	A message sent to a Publisher from an Event Publisher
	 */
	public void logMessageFromEventPublisher(TopicMessage message) {
		theMessageFromEventPublisherStats.logMessage(message);
	}
	
	/**
	 * Log a message that has been sent from this Publisher to topic 
	 * subscribers the specified number of times.  The reason it is sent
	 * the specified number of times is if the message is published to a
	 * topictree
	 * @param message				The message that has been sent from this
	 * 								Publisher
	 * @param numberOfTimesSent		The number of times it has been sent
	 */
	public void logOutboundMessage(TopicMessage message, 
			int numberOfTimesSent) {
		// The count is passed through so that a single call records one message sent several
		// times, as when it is published to a topic tree.
		theOutboundMessageStats.logMessage(message, numberOfTimesSent);
	}

	/**
	 * These return the live statistics objects, not copies, so values read through them keep
	 * changing as messages are logged.
	 */
	public MessageStatistics getInboundClientMessageStatistics() {
		return theMessageFromClientStats;
	}
	public MessageStatistics getInboundEventPublisherMessageStatistics() {
		return theMessageFromEventPublisherStats;
	}
	public MessageStatistics getOutboundMessageStatistics() {
		return theOutboundMessageStats;
	}
	
}
