package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.util.List;

/**
 * Internal client representation.
 *
 */
public interface InternalClient
        extends
            Client,
            ClientSession,
            SelectionListeners {

    /**
     * Close the client. This will send an appropriate disconnect to the client.
     * If the client is already closing then this will do nothing (including overriding the close reason or cause).
     *
     * @param closeReason the reason the client has been closed.
     * @param cause the cause of the close. May be null.
     */
    boolean close(ClientCloseReason closeReason, Throwable cause);

    /**
     * @return the channel for communicating with the client.
     */
    MessageChannel getMessageChannel();

    /**
     * Wake up the thread for this client.
     */
    void wakeup();

    /**
     * @return the multiplexer client for this client.
     */
    MultiplexerClient getMultiplexerClient();

    /**
     * Send the specified message to the client with the specified priority whilst ensuring thread safety.
     * @param message the message to send
     * @param priority the priority
     * @return <code>true</code> if the message could be sent, <code>false</code> otherwise
     */
    boolean sendMessage(Message message, MessagePriority priority);

    /**
     * Subscribe a client to a single topic.
     * @param topic the topic to subscribe to.
     * @return <code>true</code> if the client was subscribed, <code>false</code> otherwise
     */
    boolean performSubscribeTopic(Topic topic);

    /**
     * Unsubscribe a client from a topic.
     *
     * @param topicSet the topic set
     * @param unsubscribeReason the reason for unsubscribing
     *
     * @return The list of topics to which we attempted to unsubscribe
     */
    List<Topic> unsubscribe(TopicSet topicSet, Topics.UnsubscribeReason unsubscribeReason);

    /**
     * Unsubscribe a client from a single topic.
     * @param topic the topic to unsubscribe from.
     * @param unsubscribeReason The reason to send to the client for unsubscribing.
     * @return <code>true</code> if the client was unsubscribed, <code>false</code> otherwise
     */
    boolean performUnsubscribe(Topic topic, Topics.UnsubscribeReason unsubscribeReason);

    /**
     * Remove a subscription from the subscriber.
     * @param topicName the name of the topic.
     */
    void removeSubscriptionBySubscriber(String topicName);

    /**
     * Get the lock to modify the publisher's statistics.
     * @param topicName the name of the topic.
     * @return the lock to protect the publisher's statistics.
     */
    Object getPublisherStatisticsLock(String topicName);

    /**
     * Check the connection is valid and working, in the case where the connection is unexpectedly not working
     * notify that the client has closed so it is cleaned up.
     */
    void checkConnection();

    /**
     * Get the topic subscriber for a specified topic.
     * @param topic the topic to subscribe to.
     * @return the subscriber.
     */
    Subscriber getSubscriber(Topic topic);

    /**
     * @param topic the topic to access.
     * @return <code>true</code> if the client is authorised for the specified topic, <code>false</code> otherwise
     * @throws AuthorisationException if there is a problem during the attempt to authorise
     */
    boolean isSubscriptionAuthorised(Topic topic) throws AuthorisationException;

    /**
     * @return The throttler applied to the client.
     */
    Throttler getThrottler();

    /**
     * @return The type of client connection which is being used by this client.
     */
    InternalConnectionType getConnectionType();

}
