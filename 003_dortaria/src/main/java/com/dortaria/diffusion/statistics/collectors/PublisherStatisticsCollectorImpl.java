/*
 * Tracks one publisher's traffic and subscriber count in a metrics registry, with every key under
 * "publishers." followed by the publisher name. Three message statistics keep apart messages sent
 * out, messages arriving from clients and messages arriving from the publisher's source. A counter
 * tracks current subscribers and a gauge exposes the name. start registers the gauge and counter
 * and starts the three statistics, and stop removes and stops them in the same order. Each
 * notification method feeds its matching statistic or the counter.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.statistics.collectors.common.MessageStatisticsImpl;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.MetricRegistry;

/**
 * The default implementation of {@link PublisherStatisticsCollector}.
 *
 */
public class PublisherStatisticsCollectorImpl implements PublisherStatisticsCollector {

    private final Gauge<String> publisherName;
    /**
     * Raised by clientSubscribed and lowered by clientUnsubscribed with no floor, so an
     * unsubscribe with no matching subscribe takes it below zero. It is created with the
     * collector, so counts made before start are kept.
     */
    private final Counter clients = new Counter();
    private final MessageStatisticsImpl outbound;
    private final MessageStatisticsImpl inboundClient;
    private final MessageStatisticsImpl inboundEventPub;
    private final MetricRegistry registry;
    private final String name;

    /**
     * Constructor.
     * 
     * @param publisher
     *            the API-level publisher object
     * @param registry
     *            the metrics registry
     */
    public PublisherStatisticsCollectorImpl(BasePublisher publisher, MetricRegistry registry) {
        this.registry = registry;
        this.name = "publishers." + publisher.getPublisherName();
        this.publisherName = new Gauge<String>() {
            // This field shadows the collector's name, so the gauge reports the bare publisher
            // name, such as "prices", rather than the key "publishers.prices". The value is fixed
            // at construction.
            private final String name = publisher.getPublisherName();

            @Override
            public String getValue() {
                return name;
            }
        };
        outbound = new MessageStatisticsImpl(name + ".outbound", registry);
        inboundClient = new MessageStatisticsImpl(name + ".inbound.client", registry);
        // For publisher "prices" the three streams sit at "publishers.prices.outbound",
        // "publishers.prices.inbound.client" and "publishers.prices.inbound.source".
        inboundEventPub = new MessageStatisticsImpl(name + ".inbound.source", registry);
    }

    @Override
    public void start() {
        registry.register(name + ".name", publisherName);
        registry.register(name + ".clients", clients);
        outbound.start();
        inboundClient.start();
        inboundEventPub.start();
    }

    @Override
    public void stop() {
        registry.remove(name + ".name");
        registry.remove(name + ".clients");
        outbound.stop();
        inboundClient.stop();
        inboundEventPub.stop();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MessageStatistics getInboundClientMessageStatistics() {
        return inboundClient;
    }

    @Override
    public MessageStatistics getInboundEventPublisherMessageStatistics() {
        return inboundEventPub;
    }

    @Override
    public MessageStatistics getOutboundMessageStatistics() {
        return outbound;
    }

    @Override
    public void messageFromClient(TopicMessage message) {
        inboundClient.count(message);
    }

    @Override
    public void messageFromSource(TopicMessage message) {
        inboundEventPub.count(message);
    }

    @Override
    public void outboundMessage(TopicMessage message, int numberOfTimesSent) {
        // A message fanned out to several subscribers is counted in one call with its repeat
        // count, not once per copy.
        outbound.count(message, numberOfTimesSent);
    }

    @Override
    public void clientSubscribed() {
        clients.inc();
    }

    @Override
    public void clientUnsubscribed() {
        clients.dec();
    }

}
