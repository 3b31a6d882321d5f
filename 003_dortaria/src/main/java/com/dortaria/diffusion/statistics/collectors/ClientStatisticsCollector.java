package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.ClientStatistics;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.StatisticsCollector;

/**
 * Collects statistics for a {@link Client}.
 *
 */
public interface ClientStatisticsCollector extends ClientStatistics, StatisticsCollector {

    /**
     * Prefix for client metric names. ClientStatisticsCollectorImpl builds "clients." plus the
     * client ID, e.g. "clients.abc".
     */
    static final String PREFIX = "clients.";
    /**
     * No-op collector for use when client statistics are not collected. Its callbacks record
     * nothing, and start and stop register nothing.
     */
    static final ClientStatisticsCollector NULL_CLIENT_STATISTICS = new ClientStatisticsCollector() {

        @Override
        public String getName() {
            return "DEFAULT";
        }

        @Override
        public MessageStatistics getInboundMessageStatistics() {
            // Both directions return the shared sentinel, whose values are all -1.
            return MessageStatisticsCollector.NULL_MESSAGE_STATISTICS;
        }

        @Override
        public MessageStatistics getOutboundMessageStatistics() {
            return MessageStatisticsCollector.NULL_MESSAGE_STATISTICS;
        }

        @Override
        public void stop() {
        }

        @Override
        public void start() {
        }

        @Override
        public void messageReceived(Message message) {
        }

        @Override
        public void messageSent(MessageChannelSendResult result) {
        }
    };

    /**
     * Called when a message is sent to the client.
     * 
     * @param result
     *            sent information
     */
    public void messageSent(MessageChannelSendResult result);

    /**
     * Called when a message is received from the client.
     * 
     * @param message
     *            the message received
     */
    public void messageReceived(Message message);
}
