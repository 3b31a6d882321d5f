/*
 * Holds one topic's counters: outbound message statistics and a running count of subscribers
 * added. TopicImpl builds an instance only when statistics logging is on. It calls subscriberAdded
 * as subscriptions arrive and stopTiming when the topic stops. The count is an AtomicLong, so
 * concurrent callers can add to it without locking.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.stats.MessageStatistics;
import com.dortaria.diffusion.api.topic.TopicStatistics;
import com.dortaria.diffusion.statistics.MessageStatisticsImpl;
import com.dortaria.diffusion.statistics.StatisticsImpl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Container for a topic's statistics.
 */
public final class TopicStatisticsImpl extends StatisticsImpl implements TopicStatistics {
	private MessageStatisticsImpl	theOutboundMessageStats = new MessageStatisticsImpl();
	private AtomicLong	theTotalNumberOfSubscribers = new AtomicLong(0);

	/**
	 * Statistics for a topic and its subscribing clients.
	 */
	public TopicStatisticsImpl() {
		super();
		// Timing begins when the statistics object is built, which TopicImpl does during topic
		// construction.
		startTiming();
	}

	/**
	 * Log a message
	 * 
	 * @param aTopicMessage
	 * @param aNumSent
	 */
	public void logOutboundMessage(TopicMessage aTopicMessage, int aNumSent) {
		theOutboundMessageStats.logMessage(aTopicMessage, aNumSent);
	}

	/**
	 * Nothing in this class decrements the count, so it totals additions rather than current
	 * subscribers.
	 */
	void subscriberAdded() {
		theTotalNumberOfSubscribers.incrementAndGet();
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.TopicStatistics#getTotalNumberOfSubscribers()
	 */
	public Long getTotalNumberOfSubscribers() {
		// The primitive long is autoboxed into the Long the interface returns.
		return(theTotalNumberOfSubscribers.get());
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.TopicStatistics#getOutboundMessageStatistics()
	 */
	public MessageStatistics getOutboundMessageStatistics() {
		return theOutboundMessageStats;
	}

}
