package com.dortaria.diffusion.api.data.routing;

import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Handles subscription requests made to a {@link RoutingTopicData}.
 */
public interface RoutingTopicDataSubscriptionHandler {

    /**
     * Handler to allow distribution of a received subscription request by performing an appropriate (fast) topic
     * mapping. The data topic to mapped to must already exist.
     * <p>
     * If no topic mapping is done then it will be necessary to add the Topic to the publisher's data structure before
     * returning it.
     * <p>
     * All possible topics for the client session must have been registered <b>before</b> a subscription request is
     * processed. Topics can be mapped to the client session immediately, if desired, or retained in the publisher's
     * data structure and mapped to the client session within this handler.
     */
    public Topic clientSubscriptionRequest(TopicClient clientSession, RoutingTopicData selectingData)
        throws AuthorisationException;
}
