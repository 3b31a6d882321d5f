/*
 * Per-topic statistics: a subscriber count, subscribe and unsubscribe rates, and inbound and
 * outbound message statistics. All of them are exposed as one MetricSet whose names share a prefix
 * built from the topic name. The same object serves as a statistics handler, so registering it
 * adds every metric to the registry at once.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.TopicStatistics;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

public final class TopicStatisticsImpl
	implements TopicStatistics, StatisticsHandler<Metric>, MetricSet {

	private static final String root = "topics.";

	private final String name;

	private final Counter subscribers = new Counter();

	private final Meter subscriptions = new Meter();

	private final Meter unsubscriptions = new Meter();

	private final MessageStatisticsImpl inboundMessages =
			new MessageStatisticsImpl();

	private final MessageStatisticsImpl outboundMessages =
			new MessageStatisticsImpl();

	final HashMap<String, Metric> metrics = new HashMap<>();

	public TopicStatisticsImpl( Topic topic ) {

		// For a topic named prices the handler name is topics.prices, giving metrics such as
		// topics.prices.subscribers, plus topics.prices.inbound. followed by each message
		// statistic key.
		name = root + topic.getName();

		metrics.put( name + ".subscribers", subscribers);
		metrics.put( name + ".subscriptions", subscriptions);
		metrics.put( name + ".unsubscriptions", unsubscriptions);

		// Message statistic entries are copied into this map once, here; the metric objects
		// themselves are shared, so their counts stay live.
		for( Map.Entry<String, Metric> entry : inboundMessages.getMetrics().entrySet() ) {
			metrics.put(
				name + ".inbound." + entry.getKey(),
				entry.getValue() );
		}

		for( Map.Entry<String, Metric> entry : outboundMessages.getMetrics().entrySet() ) {
			metrics.put(
				name + ".outbound." + entry.getKey(),
				entry.getValue() );
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map<String, Metric> getMetrics() {
		return metrics;
	}

	public void logOutboundMessage( TopicMessage message, int numberOfTimesSent ) {
		outboundMessages.count( message, numberOfTimesSent );
	}

	public void logInboundMessage( Message message ) {
		inboundMessages.count( message );
	}

	public void subscriberAdded() {
		// The counter holds the current subscriber number, while the meters record how often
		// subscriptions and unsubscriptions happen.
		subscribers.inc();
		subscriptions.mark();
	}

	public void subscriberRemoved() {
		subscribers.dec();
		unsubscriptions.mark();
	}

	@Override
	public Long getTotalNumberOfSubscribers() {
		return subscribers.getCount();
	}

	@Override
	public MessageStatisticsImpl getOutboundMessageStatistics() {
		return outboundMessages;
	}

	public MessageStatisticsImpl getInboundMessageStatistics() {
		return inboundMessages;
	}

}
