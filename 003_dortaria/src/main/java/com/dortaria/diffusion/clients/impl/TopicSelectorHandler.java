package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 *
 * Interface for topics drill down by selector.
 *
 */
public interface TopicSelectorHandler {

    /**
     * Executes the fetch for the specified selector.
     *
     * @param client Client notifying the fetch.
     * @param topicSelector Topic selector to drill down.
     * @param v4TopicSelector V4 topic selector that was used to specify the topic selector.
     * @param headerNames headers for the fetch request.
     * @param fetchCallback Callback to notify with found topics.
     * @return {@code true} if fetch has completed synchronously.
     */
    boolean fetch(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        List<String> headerNames,
        Callback fetchCallback);

    /**
     * Executes the subscribe for the specified selector.
     *
     * @param client Client notifying the subscription.
     * @param topicSelector Topic selector to drill down.
     * @param v4TopicSelector V4 topic selector that was used to specify the topic selector.
     * @param subscriptionCallback Callback to notify with found topics.
     * @return {@code true} if subscribe has completed synchronously.
     */
    boolean subscribe(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        Callback subscriptionCallback);

    /**
     * Executes the unsubscribe for the specified selector.
     *
     * @param client Client notifying the unsubscription.
     * @param topicSelector Topic selector to drill down.
     * @param v4TopicSelector V4 topic selector that was used to specify the topic selector.
     * @param subscriptionCallback Callback to notify with found topics.
     * @return {@code true} if unsubscribe has completed synchronously.
     */
    boolean unsubscribe(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        Callback subscriptionCallback);

    /**
     * Callback for topic selector.
     */
    interface Callback {

        /**
         * Callback for each resolution of a selector.
         *
         * @param topics the topics that have been found.
         */
        void onResolve(List<Topic> topics);
    }
}
