package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.statistics.StatisticsCollector;

/**
 * Collects statistics for message datastreams.
 *
 */
public interface MessageStatisticsCollector extends MessageStatistics, StatisticsCollector {

    /**
     * Sentinel for disabled statistics. Every value is -1, which sets it apart from a real
     * collector that has counted nothing (0). It is a plain MessageStatistics, so it has no count
     * methods.
     */
    static final MessageStatistics NULL_MESSAGE_STATISTICS = new MessageStatistics() {

        @Override
        public long getAverageMessageSize() {
            return -1;
        }

        @Override
        public long getNumberOfMessages() {
            return -1;
        }

        @Override
        public long getBytesOnWire() {
            return -1;
        }

    };

    /**
     * Count a message.
     * 
     * @param message
     */
    public void count(Message message);

    /**
     * Count a set of a messages for a subscriber connection.
     * 
     * @param message
     * @param numberOfTimesSent
     */
    public void count(Message message, int numberOfTimesSent);

    /**
     * Count messages for a client.
     * 
     * @param result
     */
    public void count(MessageChannelSendResult result);

}
