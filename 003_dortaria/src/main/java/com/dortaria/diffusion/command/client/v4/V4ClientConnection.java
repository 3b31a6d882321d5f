package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicListener;

/**
 * Operations on the underlying V4 client connection used by the V4 service
 * and topic adapters.
 *
 */
interface V4ClientConnection {

    /**
     * Create a delta message for a topic.
     *
     * @param topicName The topic name.
     * @return The topic message.
     */
    TopicMessage createDeltaMessage(String topicName);

    /**
     * Send the message.
     *
     * @param m The message.
     */
    void send(TopicMessage m);

    /**
     * Subscribe a topic.
     *
     * @param topicPath The topic path to subscribe.
     */
    void subscribe(String topicPath);

    /**
     * Add a topic listener.
     *
     * @param listener The listener to add.
     * @param topicPath The path for which you want to listen.
     * @throws IllegalArgumentException if the listener cannot be added
     */
    void addTopicListener(TopicListener listener, String topicPath);

    /**
     * Remove a topic listener.
     *
     * @param listener The listener to remove.
     */
    void removeTopicListener(TopicListener listener);

}
