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
import com.dortaria.diffusion.queues.throttling.InternalThrottler;

import java.util.List;

/**
 * This interface is the contract for an internal client connected to the server.
 *
 */
public interface InternalClient extends Client, ClientSession {

    /**
     * Close a client.
     *
     * @param closeReason
     *            Reason for the client closure.
     * @param ex
     *            Exception that caused client to close.
     * @return <code>true</code> if the client was closed, otherwise <code>false</code> is returned.
     */
    boolean close(ClientCloseReason closeReason, Throwable ex);

    /**
     *
     * @return the client's message channel.
     */
    MessageChannel getMessageChannel();

    /**
     * Notify channel of message availability without closing its input channel.
     * Thread-safe.
     */
    void wakeup();

    /**
     * Returns the multiplexer client.
     *
     * @return the MultiplexerClient
     */
    MultiplexerClient getMultiplexerClient();

    /**
     * Send a message to the client.
     *
     * @param message
     *            The message.
     * @param priority
     *            The priority.
     * @return <code>true</code> if received by the client, otherwise <code>false</code>
     */
    boolean sendMessage(Message message, MessagePriority priority);

    /**
     * Subscribe the client to the topic.
     *
     * @param topic
     *            The topic.
     * @return <code>true</code> if subscribed, otherwise <code>false</code>
     */
    boolean performSubscribeTopic(Topic topic);

    /**
     * Unsubscribe client based on topicSet and reason for unsubscription.
     *
     * @param topicSet
     *            Topic set.
     * @param unsubscriptionReason
     *            Reason for unsubscribe.
     * @return List of unsubscribed topics.
     */
    List<Topic> unsubscribe(TopicSet topicSet, Topics.UnsubscribeReason unsubscriptionReason);

    /**
     * Unsubscribe client from a subscription this session has for a particular topic.
     *
     * @param topic
     *            The topic.
     * @param unsubscriptionReason
     *            Reason for the removal (forcefully remove).
     * @return <code>true</code> if unsubscribed, otherwise <code>false</code>
     */
    boolean performUnsubscribe(Topic topic, Topics.UnsubscribeReason unsubscriptionReason);

    /**
     * Remove the subscriptions created by subscriber id.
     *
     * @param subscriberId
     *            the subscriber id.
     *
     */
    void removeSubscriptionBySubscriber(String subscriberId);

    /**
     * Return the lock used to update data for given topic path.
     *
     * @param topicPath
     *            topic path to get lock for.
     * @return the lock used by the publisher statistics for this topic path.
     */
    Object getPublisherStatisticsLock(String topicPath);

    /**
     * Check the associated connection has not timed out.
     */
    void checkConnection();

    /**
     * Gets a subscriber based on Topic Details.
     *
     * @param topicDetails
     *            topic details
     * @return the subscriber.
     */
    Subscriber getSubscriber(Topic topicDetails);

    /**
     * Validates if client is authorised for subscription to the topic.
     *
     * @param topicDetails
     *            topic details
     * @return <tt>true</tt> if client is authorised, otherwise <tt>false</tt>.
     * @throws AuthorisationException
     *             if authorisation failed.
     */
    boolean isSubscriptionAuthorised(Topic topicDetails) throws AuthorisationException;

    /**
     * Gets the {@link InternalThrottler}.
     *
     * @return the {@link InternalThrottler}.
     */
    InternalThrottler getThrottler();

    /**
     * Gets the {@link InternalConnectionType}.
     *
     * @return the {@link InternalConnectionType}.
     */
    InternalConnectionType getConnectionType();
}
