package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.api.statistics.TopicStatistics;
import com.dortaria.diffusion.statistics.StatisticsCollector;

/**
 * Collect statistics for a topic.
 *
 */
public interface TopicStatisticsCollector extends TopicStatistics, StatisticsCollector {

    /**
     * Prefix for topic metric names. For topic "t", TopicStatisticsCollectorImpl builds
     * "topics.t".
     */
    static final String ROOT = "topics.";

    /**
     * No-op topic collector for use when topic statistics are disabled. Callbacks and lifecycle
     * methods do nothing.
     */
    static final TopicStatisticsCollector NULL_TOPIC_STATISTICS = new TopicStatisticsCollector() {

        @Override
        public Long getTotalNumberOfSubscribers() {
            // Returns -1, not 0, so that "not collected" can be told apart from "no subscribers".
            return -1L;
        }

        @Override
        public MessageStatistics getInboundMessageStatistics() {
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
        public String getName() {
            // Same "DISABLED" name as the null publisher collector.
            return "DISABLED";
        }

        @Override
        public void inboundMessage(Message message) {
        }

        // numberOfTimesSent is ignored, so any value, including zero, is accepted.
        @Override
        public void outboundMessage(TopicMessage message, int numberOfTimesSent) {
        }

        @Override
        public void clientSubscribed() {
        }

        @Override
        public void clientUnsubscribed() {
        }
    };

    /**
     * Called when a message arrives.
     * 
     * @param message
     */
    public void inboundMessage(Message message);

    /**
     * Called when a topic sends out a message to numberOfTimesSent subscribers.
     * 
     * @param message
     * @param numberOfTimesSent
     */
    public void outboundMessage(TopicMessage message, int numberOfTimesSent);

    /**
     * Called when a client subscribes to this topic.
     */
    public void clientSubscribed();

    /**
     * Called when a client unsubscribes from this topic.
     */
    public void clientUnsubscribed();

}
