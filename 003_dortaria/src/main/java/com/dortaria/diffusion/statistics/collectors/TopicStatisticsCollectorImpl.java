/*
 * Tracks one topic's message traffic and subscription activity in a metrics registry, under
 * "topics." followed by the topic name. Each subscribe or unsubscribe moves a subscriber counter
 * and marks a meter for that event, so both the current total and the rate of changes are kept.
 * start registers the counter and the two meters and starts the inbound and outbound statistics.
 * stop removes and stops the same set.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.statistics.collectors.common.MessageStatisticsImpl;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;

/**
 * Implementation of {@link TopicStatisticsCollector}.
 *
 */
public class TopicStatisticsCollectorImpl implements TopicStatisticsCollector {
    /**
     * Created with the collector, so getTotalNumberOfSubscribers returns a count even before start
     * or after stop. Those two calls only add or remove its registry entry.
     */
    private final Counter subscribers = new Counter();
    private final Meter unsubscriptions = new Meter();
    private final Meter subscriptions = new Meter();
    private final MessageStatisticsImpl outbound;
    private final MessageStatisticsImpl inbound;
    private final MetricRegistry registry;
    private final String name;

    /**
     * Constructor.
     * 
     * @param topic
     *            - the topic to collect statistics for
     * @param registry
     *            metric registry
     */
    public TopicStatisticsCollectorImpl(Topic topic, MetricRegistry registry) {
        // Topic "news" yields "topics.news", and keys such as "topics.news.subscribers" and
        // "topics.news.outbound".
        this.name = ROOT + topic.getName();
        this.registry = registry;
        this.outbound = new MessageStatisticsImpl(name + ".outbound", registry);
        this.inbound = new MessageStatisticsImpl(name + ".inbound", registry);
    }

    @Override
    public void start() {
        registry.register(name + ".subscribers", subscribers);
        registry.register(name + ".subscriptions", subscriptions);
        registry.register(name + ".unsubscriptions", unsubscriptions);
        outbound.start();
        inbound.start();
    }

    @Override
    public void stop() {
        registry.remove(name + ".subscribers");
        registry.remove(name + ".subscriptions");
        registry.remove(name + ".unsubscriptions");
        outbound.stop();
        inbound.stop();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getTotalNumberOfSubscribers() {
        return subscribers.getCount();
    }

    @Override
    public MessageStatistics getInboundMessageStatistics() {
        return inbound;
    }

    @Override
    public MessageStatistics getOutboundMessageStatistics() {
        return outbound;
    }

    @Override
    public void clientSubscribed() {
        subscribers.inc();
        // The counter holds the live total while each meter only records events. Three subscribes
        // and then one unsubscribe leave a total of 2, with three subscription marks and one
        // unsubscription mark.
        subscriptions.mark();
    }

    @Override
    public void clientUnsubscribed() {
        subscribers.dec();
        unsubscriptions.mark();
    }

    @Override
    public void inboundMessage(Message message) {
        inbound.count(message);
    }

    @Override
    public void outboundMessage(TopicMessage message, int numberOfTimesSent) {
        outbound.count(message, numberOfTimesSent);
    }
}
