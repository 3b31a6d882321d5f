package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import java.util.List;

/**
 * Interface for handling client subscriptions.
 *
 */
public interface SubscriptionHandler {

    /**
     * Process subscription for client and invoke collector on each set of
     * resolved topics.
     *
     * @param force whether subscription should be forced.
     * @param client Client notifying the subscription.
     * @param topics Topic set to subscribe.
     * @param next next handler in the chain.
     * @param collector collector to notify with completed set of topics.
     */
    void subscribe(
            boolean force,
            ClientImpl client,
            List<Topic> topics,
            @ChainBuilder.ExplicitChain SubscriptionHandler next,
            Collector collector);

    /**
     * Process unsubscription for client and invoke collector on each set of
     * resolved topics.
     *
     * @param client Client notifying the unsubscription.
     * @param topics Topic set to unsubscribe.
     * @param reason reason for unsubscription.
     * @param next next handler in the chain.
     * @param collector collector to notify with completed set of topics.
     */
    void unsubscribe(
            ClientImpl client,
            List<Topic> topics,
            Topics.UnsubscribeReason reason,
            @ChainBuilder.ExplicitChain SubscriptionHandler next,
            Collector collector);

    /**
     * A callback for interception of topic resolution.
     */
    interface Collector {

        /**
         * Callback for each response to a subscription or unsubscription
         * request.
         *
         * @param topics resolved topics.
         */
        void onResponse(List<Topic> topics);
    }
}
