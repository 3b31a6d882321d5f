package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.eventpublisher.EventPublisher;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link StatisticsHandler} for {@link EventPublisher}s
 */
public class EventPublisherStatisticsImpl implements ClientStatistics, StatisticsHandler<Metric>, MetricSet {

    /**
     * "eventpublishers." plus the client ID. Every metric key starts with this prefix.
     */
    private final String name;
    private final Gauge<String> connector;
    private final MessageStatisticsImpl inbound = new MessageStatisticsImpl();
    private final MessageStatisticsImpl outbound = new MessageStatisticsImpl();
    /**
     * Built once in the constructor. getMetrics returns this same map, and it is mutable.
     */
    private final HashMap<String, Metric> metrics = new HashMap<String, Metric>();

    /**
     * Constructor.
     *
     * @param pub
     *            - the EventPublisher
     */
    public EventPublisherStatisticsImpl(final EventPublisher pub) {
        this.name = "eventpublishers." + pub.getClientID();
        // The gauge reads the connector name each time it is polled, so it follows the publisher's
        // current connector.
        connector = new Gauge<String>() {
            public String getValue() {
                return pub.getConnectorName();
            }
        };
        metrics.put(name + ".type", connector);

        // The entries share the Meter objects that count() marks. For ID "E1", the keys are
        // "eventpublishers.E1.type", then "eventpublishers.E1.inbound.bytes" and ".messages", then
        // the same two under ".outbound".
        for (Map.Entry<String, Metric> entry : inbound.getMetrics().entrySet()) {
            metrics.put(name + ".inbound." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Metric> entry : outbound.getMetrics().entrySet()) {
            metrics.put(name + ".outbound." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return the client name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * A message has been received from the client. Update the inbound statistics.
     *
     * @param message
     *            - the Message received from the client
     */
    public void messageReceived(Message message) {
        inbound.count(message);
    }

    /**
     * A single message has been sent to the targeted client. Update the outbound statistics.
     *
     * @param message
     *            - the Message sent to the client
     */
    public void messageSent(Message message) {
        outbound.count(message);
    }

    /**
     * Message(s) have been sent to the targeted client. Update the outbound statistics.
     *
     * @param result
     *            - the MessageChannelSendResult from the client.
     */
    public void messageSent(MessageChannelSendResult result) {
        outbound.count(result);
    }

    /**
     * This is the internal map, not a copy.
     */
    @Override
    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    /**
     * @return the MessageStatistics associated with the inbound client messages
     */
    @Override
    public MessageStatistics getInboundMessageStatistics() {
        return inbound;
    }

    /**
     * @return the MessageStatistics associated with the outbound client messages
     */
    @Override
    public MessageStatistics getOutboundMessageStatistics() {
        return outbound;
    }
}
