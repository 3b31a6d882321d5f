package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;

/**
 * Used to register a {@link SubscriptionControl.RoutingSubscriptionRequest.Handler}. For each matching
 * client subscription a routing subscription control request will be received. As a response, either defer
 * the request or route it to the specified target topic.
 *
 */
public interface RoutingSubscriptionHandlerRegistration {

    /**
     * The topic path expression limits which client subscriptions produce a routing request for
     * this handler.
     */
    public void registerRoutingSubscriptionHandler(
        String topicPathExpr,
        SubscriptionControl.RoutingSubscriptionRequest.Handler handler);

}
