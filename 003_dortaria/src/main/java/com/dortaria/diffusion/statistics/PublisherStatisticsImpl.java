package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.PublisherStatistics;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link StatisticsHandler} for {@link BasePublisher}s
 */
public final class PublisherStatisticsImpl implements PublisherStatistics, StatisticsHandler<Metric>, MetricSet {

    private final String name;
    private final Gauge<String> publisherName;
    /**
     * Has no lower bound: more logClientRemoved calls than logClientAdded calls make it negative.
     */
    private final Counter clients = new Counter();
    private final MessageStatisticsImpl outboundMessages = new MessageStatisticsImpl();
    private final MessageStatisticsImpl inboundClientMessages = new MessageStatisticsImpl();
    private final MessageStatisticsImpl inboundSourceMessages = new MessageStatisticsImpl();

    /**
     * Constructor.
     *
     * @param publisher
     *            - the parent {@link BasePublisher}
     */
    public PublisherStatisticsImpl(final BasePublisher publisher) {
        // The name is fixed at construction. The gauge reads getPublisherName each time it is
        // polled.
        this.name = "publishers." + publisher.getPublisherName();
        this.publisherName = new Gauge<String>() {
            public String getValue() {
                return publisher.getPublisherName();
            }
        };
    }

    /**
     * @return the publisher name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * A message has been received from a client. Update the inbound statistics.
     *
     * @param message
     *            - the message received from the client
     */
    public void logMessageFromClient(TopicMessage message) {
        inboundClientMessages.count(message);
    }

    /**
     * A message has been received from a source. Update the inbound statistics.
     *
     * @param message
     *            - the message received from the source
     */
    public void logMessageFromSource(TopicMessage message) {
        inboundSourceMessages.count(message);
    }

    /**
     * A message has been sent to a client. Update the outbound statistics
     *
     * @param message
     *            - the message sent to the client
     * @param numberOfTimesSent
     *            - the number of times sent
     */
    public void logOutboundMessage(TopicMessage message, int numberOfTimesSent) {
        // numberOfTimesSent scales both the message count and the byte count.
        outboundMessages.count(message, numberOfTimesSent);
    }

    /**
     * A client has been added
     */
    public void logClientAdded() {
        clients.inc();
    }

    /**
     * A client has been removed
     */
    public void logClientRemoved() {
        clients.dec();
    }

    /**
     * @return the MessageStatistics associated with the inbound client messages
     */
    @Override
    public MessageStatisticsImpl getInboundClientMessageStatistics() {
        return inboundClientMessages;
    }

    /**
     * @return the MessageStatistics associated with the inbound source messages
     */
    @Override
    public MessageStatisticsImpl getInboundEventPublisherMessageStatistics() {
        // Counts the messages passed to logMessageFromSource.
        return inboundSourceMessages;
    }

    /**
     * @return the MessageStatistics associated with the outbound messages
     */
    @Override
    public MessageStatisticsImpl getOutboundMessageStatistics() {
        return outboundMessages;
    }

    /**
     * A new map is built on every call, so editing it has no effect here. The metric objects
     * inside are shared and live. For publisher "P", the keys include "publishers.P.name",
     * "publishers.P.clients", "publishers.P.outbound.bytes",
     * "publishers.P.inbound.client.messages" and "publishers.P.inbound.source.bytes".
     */
    @Override
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> outboundMetrics = outboundMessages.getMetrics();
        Map<String, Metric> inboundClientMetrics = inboundClientMessages.getMetrics();
        Map<String, Metric> inboundSourceMetrics = inboundSourceMessages.getMetrics();

        HashMap<String, Metric> metrics = new HashMap<String, Metric>();
        metrics.put(name + ".name", publisherName);
        metrics.put(name + ".clients", clients);

        for (Map.Entry<String, Metric> entry : outboundMetrics.entrySet()) {
            metrics.put(name + ".outbound." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Metric> entry : inboundClientMetrics.entrySet()) {
            metrics.put(name + ".inbound.client." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Metric> entry : inboundSourceMetrics.entrySet()) {
            metrics.put(name + ".inbound.source." + entry.getKey(), entry.getValue());
        }

        return metrics;
    }
}
