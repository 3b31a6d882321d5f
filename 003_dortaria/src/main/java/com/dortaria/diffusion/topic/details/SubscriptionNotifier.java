package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.topics.TopicId;

/**
 * Handles the actual sending of the details of the given topic.
 *
 */
interface SubscriptionNotifier {

    /**
     * Called if the given topic has been subscribed to by the given
     * {@link Subscriber}.
     *
     * @param subscriber
     */
    void notifySubscription(Subscriber subscriber);

    /**
     * Called if the given topic has been unsubscribed by the given
     * {@link Subscriber}.
     *
     * @param subscriber
     * @param reason
     */
    void notifyUnsubscription(Subscriber subscriber, Topics.UnsubscribeReason reason);

    /**
     * Called if the given topic has been removed.
     *
     * @param topicId
     * @param topicName
     */
    void topicRemoved(TopicId topicId, String topicName);

}
