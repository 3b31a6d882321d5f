/*
 * Records one client's message traffic in a shared metrics registry, under keys built from the
 * client ID. The constructor creates separate inbound and outbound message statistics and a gauge
 * for the connection type. start puts the gauge in the registry and starts both message
 * statistics, and stop undoes the same steps. Between those calls, sends are counted on the
 * outbound side and receipts on the inbound side.
 */
package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.collectors.common.MessageStatisticsImpl;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.MetricRegistry;

/**
 * Default implementation of {@link ClientStatisticsCollector}.
 *
 */
public class ClientStatisticsCollectorImpl implements ClientStatisticsCollector {

    /**
     * Key prefix for every metric of this client: client ID "abc" gives "clients.abc", so the
     * streams sit at "clients.abc.inbound" and "clients.abc.outbound".
     */
    private final String name;
    private final MetricRegistry registry;
    private final Gauge<String> connectionType;
    private final MessageStatisticsImpl inbound;
    private final MessageStatisticsImpl outbound;

    /**
     * Constructor.
     * 
     * @param client
     *            the client connection associated with the statistics
     * @param registry
     *            the metrics registry
     */
    public ClientStatisticsCollectorImpl(final Client client, final MetricRegistry registry) {
        this.name = PREFIX + client.getClientID();
        this.registry = registry;
        inbound = new MessageStatisticsImpl(name + ".inbound", registry);
        outbound = new MessageStatisticsImpl(name + ".outbound", registry);
        connectionType = new Gauge<String>() {
            // The display name is read once at construction, so the gauge keeps reporting that
            // value even if the client's connection type changes later.
            private final String value = client.getConnectionType().getDisplayName();

            @Override
            public String getValue() {
                return value;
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
        registry.register(name + ".connection", connectionType);
        inbound.start();
        outbound.start();
    }

    @Override
    public void stop() {
        // Must use the same ".connection" suffix as start, or the gauge stays in the registry
        // after the message statistics are stopped.
        registry.remove(name + ".connection");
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
