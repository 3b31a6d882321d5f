package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Listener for failure to acknowledge a {@link TopicMessage}.
 *
 * <p>
 * A TopicMessage published to a Topic with {@link TopicProperty#LOAD_ACK_REQUIRED} or
 * {@link TopicProperty#DELTA_ACK_REQUIRED} set may not be acknowledged by a client.
 * Implementations must be thread safe.
 */
public interface ClientAckListener {

    /**
     * Indicates that a message was not acknowledged by the specified clients.
     *
     * @param message the message that was not acknowledged
     * @param topicClients the clients that did not acknowledge the message
     */
    void messageNotAcknowledged(TopicMessage message, List<TopicClient> topicClients);
}
