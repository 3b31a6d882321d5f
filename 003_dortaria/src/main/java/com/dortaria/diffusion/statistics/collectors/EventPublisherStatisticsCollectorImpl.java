/*
 * Records message traffic for one event publisher connection in a metrics registry, under keys
 * that start with "eventpublishers." followed by the connection's client ID. The constructor
 * creates inbound and outbound message statistics and a gauge that reports the connector name.
 * start registers the gauge and starts both statistics, and stop removes and stops them. Sends and
 * receipts are passed to the outbound and inbound counts.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.collectors.common.MessageStatisticsImpl;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.MetricRegistry;

/**
 * Statistics collector for an event publisher connection. Statistics are
 * collected for inbound and outbound messages.
 */
public class EventPublisherStatisticsCollectorImpl implements ClientStatisticsCollector {

    private final String name;
    private final MetricRegistry registry;
    private final Gauge<String> connectionType;
    private final MessageStatisticsImpl inbound;
    private final MessageStatisticsImpl outbound;

    /**
     * Constructor.
     * 
     * @param connection
     *            to create stats collector for
     * @param registry
     *            metrics registry
     */
    public EventPublisherStatisticsCollectorImpl(final EventConnection connection, final MetricRegistry registry) {
        this.registry = registry;
        // Client ID "ep1" yields "eventpublishers.ep1", with the streams at
        // "eventpublishers.ep1.inbound" and "eventpublishers.ep1.outbound" and the gauge at
        // "eventpublishers.ep1.type".
        this.name = "eventpublishers." + connection.getClientID();
        inbound = new MessageStatisticsImpl(name + ".inbound", registry);
        outbound = new MessageStatisticsImpl(name + ".outbound", registry);
        connectionType = new Gauge<String>() {
            @Override
            public String getValue() {
                // Unlike the client collector's gauge, this one asks the connection on every read,
                // so it shows the connector name at read time rather than at construction.
                return connection.getConnectorName();
            }
        };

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
    public void start() {
        registry.register(name + ".type", connectionType);
        inbound.start();
        outbound.start();
    }

    @Override
    public void stop() {
        // Uses the same ".type" suffix as start, so the entry that start added is the one removed.
        registry.remove(name + ".type");
        inbound.stop();
        outbound.stop();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void messageSent(MessageChannelSendResult result) {
        outbound.count(result);
    }

    @Override
    public void messageReceived(Message message) {
        inbound.count(message);
    }
}
