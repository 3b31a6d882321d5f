package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * An interface to link {@link TopicSelectorHandler} with
 * {@link SubscriptionHandler}.
 *
 */
interface SubscriptionManager {

    /**
     * Subscribe by topic selector.
     *
     * @param client Client.
     * @param selector Topic selector.
     * @param callback completion callback for each response.
     */
    void subscribe(ClientImpl client, InternalTopicSelector selector, SubscriptionHandler.Collector callback);

    /**
     * Unsubscribe by topic selector.
     *
     * @param client Client.
     * @param selector Topic selector.
     * @param reason reason for unsubscribe.
     * @param callback completion callback for each response.
     */
    void unsubscribe(ClientImpl client, InternalTopicSelector selector, Topics.UnsubscribeReason reason, SubscriptionHandler.Collector callback);

    /**
     * Subscribe by topic.
     *
     * @param force whether to force subscription.
     * @param client Client.
     * @param topic topic to subscribe.
     * @return {@code true} if subscription succeeded.
     */
    boolean subscribe(boolean force, ClientImpl client, Topic topic);

    /**
     * Unsubscribe by topic.
     *
     * @param client Client.
     * @param topic topic to unsubscribe.
     * @param reason reason for unsubscribe.
     * @return {@code true} if unsubscription succeeded.
     */
    boolean unsubscribe(ClientImpl client, Topic topic, Topics.UnsubscribeReason reason);

    /**
     * Subscribe by V4 topic selector.
     *
     * @param force whether to force subscription.
     * @param client Client.
     * @param v4Selector V4 topic that specified the selector.
     * @param selector topic selector to subscribe.
     * @return the list of topics that have been subscribed to
     */
    List<Topic> subscribe(boolean force, ClientImpl client, TopicSelector v4Selector, InternalTopicSelector selector);

    /**
     * Unsubscribe by V4 topic selector.
     *
     * @param client Client.
     * @param v4Selector V4 topic selector.
     * @param selector topic selector to unsubscribe.
     * @param reason reason for unsubscribe.
     * @return the list of topics with which the client was unsubscribed by this request
     */
    List<Topic> unsubscribe(ClientImpl client, TopicSelector v4Selector, InternalTopicSelector selector, Topics.UnsubscribeReason reason);
}
