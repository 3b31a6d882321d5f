package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.handlers.StatisticsHandler;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link StatisticsHandler} for {@link ClientImpl}s
 */
public class ClientStatisticsImpl implements ClientStatistics, StatisticsHandler<Metric>, MetricSet {

    /**
     * "clients." plus the client ID. Every metric key starts with this prefix.
     */
    private final String name;
    private final Gauge<String> connectionType;
    private final MessageStatisticsImpl inbound = new MessageStatisticsImpl();
    private final MessageStatisticsImpl outbound = new MessageStatisticsImpl();
    /**
     * Built once in the constructor. getMetrics returns this same map, and it is mutable.
     */
    private final HashMap<String, Metric> metrics = new HashMap<String, Metric>();

    /**
     * Constructor.
     *
     * @param client
     *            - the parent {@link ClientImpl}
     */
    public ClientStatisticsImpl(final ClientImpl client) {
        this.name = "clients." + client.getClientID();
        // The gauge reads the connection type each time it is polled, so it follows the client's
        // current connection type.
        connectionType = new Gauge<String>() {
            public String getValue() {
                return client.getConnectionType().getDisplayName();
            }
        };
        metrics.put(name + ".type", connectionType);

        // The entries refer to the same Meter objects that count() marks, so reporters see live
        // values. For client ID "C1", the keys are "clients.C1.type", "clients.C1.inbound.bytes",
        // "clients.C1.inbound.messages", "clients.C1.outbound.bytes" and
        // "clients.C1.outbound.messages".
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
     * This is the internal map, not a copy. Changes made by callers affect what later callers see.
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
