package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A topic that records statistics of the messages sent to it.
 */
public interface MessageStatisticsLogger {

    /**
     * Log an inbound message.
     *
     * @param message message to log
     */
    void logInboundMessage(TopicMessage message);
}
