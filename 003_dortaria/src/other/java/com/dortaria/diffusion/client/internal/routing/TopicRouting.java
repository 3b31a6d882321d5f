package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;

/**
 * The main interface to manage the routing of received update and message commands and subscription and unsubscription commands to
 * their respective handlers.
 *
 */
public interface TopicRouting {

    /**
     * Add an update listener.
     *
     * @param listener that will handle update operations
     */
    void addUpdateListener(UpdateListener listener);

    /**
     * Remove an update listener.
     *
     * @param listener that will handle update operations
     */
    void removeUpdateListener(UpdateListener listener);

    /**
     * Add a message listener.
     *
     * @param listener that will handle message operations
     */
    void addMessageListener(MessageListener listener);

    /**
     * Remove a message listener.
     *
     * @param listener that will handle message operations
     */
    void removeMessageListener(MessageListener listener);

    /**
     * Add a subscription listener.
     *
     * @param listener that will handle subscription operations
     */
    void addSubscriptionListener(SubscriptionListener listener);

    /**
     * Remove a subscription listener.
     *
     * @param listener that will handle subscription operations
     */
    void removeSubscriptionListener(SubscriptionListener listener);

    /**
     * Register a topic against its identifier so that if notifications relating to that identifier are subsequently received
     * then the topic path will be available.
     *<P>
     * Subscription listeners will be notified of the successful subscription of a topic if this is the first notification received
     * relating to that topic.
     *
     * @param info relating to the topic
     */
    void notifySubscription(TopicInfo info);

    /**
     * Remove the topic id from the mapping of topic ids to paths when the topic is no longer subscribed to.
     *
     * <P>Subscription listeners will be notified of the unsubscription of a topic.
     *
     * @param topicId
     *            of the unsubscribed topic
     * @param reason
     *            for the unsubscription.
     */
    void notifyUnsubscription(TopicId topicId, Topics.UnsubscribeReason reason);

    /**
     * Obtain a topic's info.
     *
     * @param topicPath whose info is to be obtained
     * @return the info for the topic, or null if the topic path is not currently subscribed to
     */
    TopicInfo getTopicinfo(String topicPath);

    /**
     * Obtain a topic's info.
     *
     * @param topicId whose info is to be obtained
     * @return topic info for this id or null if no subscription exists for it
     */
    TopicInfo getTopicInfo(TopicId topicId);

    /**
     * Listeners that must be informed about subscription and unsubscription notifications.
     */
    interface SubscriptionListener {

        /**
         *
         * @param topicPath which has become subscribed to
         * @param details that describe the newly subscribed topic
         */
        void onSubscription(String topicPath, TopicDetails details);

        /**
         *
         * @param topicPath which has become unsubscribed from
         * @param reason for the unsubscription
         */
        void onUnsubscription(String topicPath, Topics.UnsubscribeReason reason);
    }

    /**
     * Listeners that must be informed about updates.
     */
    interface UpdateListener {

        /**
         *
         * @param topicPath for which the update was received
         * @param content for this update
         * @param context associated with this update
         */
        void onUpdateReceived(String topicPath, Content content, UpdateContext context);
    }

    /**
     * Listeners that must be informed about messages.
     */
    interface MessageListener {

        /**
         * @param topicPath of the topic which the message was sent to
         * @param content of the message
         * @param context including headers associated with the message
         */
        void onMessageReceived(String topicPath, Content content, ReceiveContext context);
    }
}
