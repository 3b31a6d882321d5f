package com.dortaria.diffusion.statistics.collectors;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.statistics.MessageStatistics;
import com.dortaria.diffusion.api.statistics.PublisherStatistics;
import com.dortaria.diffusion.statistics.StatisticsCollector;

/**
 * Collects statistics for a publisher.
 *
 */
public interface PublisherStatisticsCollector extends PublisherStatistics, StatisticsCollector {

    /**
     * No-op publisher collector. Every callback ignores its arguments, so no messages or
     * subscriptions are recorded.
     */
    static final PublisherStatisticsCollector NULL_PUBLISHER_STATISTICS = new PublisherStatisticsCollector() {
        @Override
        public MessageStatistics getInboundClientMessageStatistics() {
            // All three getters return the shared sentinel, whose values are -1, not 0.
            return MessageStatisticsCollector.NULL_MESSAGE_STATISTICS;
        }

        @Override
        public MessageStatistics getInboundEventPublisherMessageStatistics() {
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
            // Reports "DISABLED", while the null client collector reports "DEFAULT". Code
            // comparing names must allow for both.
            return "DISABLED";
        }

        @Override
        public void messageFromClient(TopicMessage message) {
        }

        @Override
        public void messageFromSource(TopicMessage message) {
        }

        // numberOfTimesSent is ignored here, so zero or negative values have no effect.
        @Override
        public void outboundMessage(TopicMessage message, int numberOfTimesSent) {
        }

        // No subscriber count is kept, so subscribe and unsubscribe calls need not be paired.
        @Override
        public void clientSubscribed() {
        }

        @Override
        public void clientUnsubscribed() {
        }
    };

    /**
     * Called when the publisher receives a message from a client.
     * 
     * @param message
     */
    public void messageFromClient(final TopicMessage message);

    /**
     * Called when the publisher receives a message from its source, e.g. event
     * publisher.
     * 
     * @param message
     */
    public void messageFromSource(final TopicMessage message);

    /**
     * Called when a publisher sends one message out numberOfTimesSent.
     * 
     * @param message
     * @param numberOfTimesSent
     */
    public void outboundMessage(final TopicMessage message, final int numberOfTimesSent);

    /**
     * Called when a client subscribes to this publisher.
     */
    public void clientSubscribed();

    /**
     * Called when a client unsubscribed from this publisher.
     */
    public void clientUnsubscribed();
}
