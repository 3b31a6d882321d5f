package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;

/**
 * Specifies the methods which have to be implemented by a publisher
 * subscription validator.
 * <p>
 * This allows a publisher to examine a client subscription as it is made.
 * </p>
 *
 * @see Publisher
 * @see Client
 */
public interface ClientSubscriptionValidationPolicy
    extends ClientValidationPolicy {

    /**
     * Specifies the topics for which this policy is valid.
     *
     * @return the policy topics
     */
    public TopicSet getTopics();

    /**
     * Called when a client subscribes to a topic, provides an opportunity to
     * reject the subscription.
     *
     * @param client the client to validate.
     * @param topic the subscribed topic
     * @return true if the subscription is valid
     * @throws APIException if the subscription was not handled properly
     */
    boolean isSubscriptionValid(Client client, Topic topic)
        throws APIException;
}
